/*
 * Enumerates output destinations, each constant supplying its own short fixed alias through a
 * getAlias override.
 */
package com.pridatec.dataflow.commons.utils.enums;

public enum  Destination {
    BigQuery {
        @Override
        public String getAlias() {
            return "bq";
        }
    },
    GCS {
        @Override
        public String getAlias() {
            return "gcs";
        }
    };

    public abstract String getAlias();
}
