package com.pridatec.dataflow.commons.utils.gcloud;

import java.util.List;

/*
 * Interface for POJOs that need to be nested in beam records
 */

public interface IRepeatedRecord<T> {

  List<T> getRecords();

  void setRecords(List<T> records);
}
