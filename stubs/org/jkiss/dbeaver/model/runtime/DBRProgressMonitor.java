// Stand-in of the host application's progress monitor: a run here is never cancelled.
package org.jkiss.dbeaver.model.runtime;

/**
 * Takes the progress of a task.
 */
public class DBRProgressMonitor {

    public void subTask(String name) {
    }

    public boolean isCanceled() {
        return false;
    }

    public void worked(int work) {
    }
}
