// Stand-in of the host application's importer site: what the host hands an importer.
package org.jkiss.dbeaver.tools.transfer.stream;

import java.util.Map;

/**
 * The processor properties, source mapping and settings of one import.
 */
public interface IStreamDataImporterSite {

    Map<String, Object> getProcessorProperties();

    StreamEntityMapping getSourceObject();

    Settings getSettings();

    /**
     * Settings of the transfer; 0 max rows means no limit.
     */
    class Settings {

        private final int maxRows;

        public Settings(int maxRows) {
            this.maxRows = maxRows;
        }

        public int getMaxRows() {
            return maxRows;
        }
    }
}
