package com.pridatec.dataflow.commons.utils.gcloud;

/*
 * Marker interface for record POJOs
 */
public interface IRecord {}
