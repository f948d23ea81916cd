package com.pridatec.dataflow.commons.utils.gcloud;

import java.util.List;

/*
 * Interface for POJOs that need to be nested in beam records
 */

public interface IRepeatedValues<T> {

  List<T> getValues();

  void setValues(List<T> values);
}
