package com.raldefen.realfire.internal.dataload.model;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A dataload run the status monitor watches, with the DML job that started it, if any, and how
 * many reads of its run file failed in a row.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataloadMonitorItem {
    private Dataload dataload;
    private DataloadRun dataloadRun;
    private DmlJob dmlExecution;
    private int readErrors;
}
