package com.raldefen.realfire.internal.common;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Plain progress monitor that passes every call on to the wrapped monitor.
 */
public class ProgressMonitorWrapper extends org.eclipse.core.runtime.ProgressMonitorWrapper {

	public ProgressMonitorWrapper(IProgressMonitor monitor) {
		super(monitor);
	}
}
