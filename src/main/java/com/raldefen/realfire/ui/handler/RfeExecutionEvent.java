package com.raldefen.realfire.ui.handler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;

/**
 * A command event as the handlers see it: the workbench event (may be null) and extra parameters.
 */
public class RfeExecutionEvent {
	private final ExecutionEvent event;
	private final Map<String, Object> params = new HashMap<>();

	public RfeExecutionEvent(ExecutionEvent event) {
		this.event = event;
	}

	public RfeExecutionEvent setParams(Map<String, ?> params) {
		this.params.putAll(params);
		return this;
	}

	public Object getTrigger() {
		return event == null ? null : event.getTrigger();
	}

	/**
	 * The data of the SWT event that triggered the command, as Utils.executeCommandWithData sets it.
	 */
	public Object getEventData() {
		Object trigger = getTrigger();
		return trigger instanceof Event ? ((Event)trigger).data : null;
	}

	/**
	 * A parameter set on this event, else one carried as RfeCommandParams in the event data, else a
	 * command parameter of the workbench event.
	 */
	public Object getParam(String name) {
		if(params.containsKey(name)) return params.get(name);
		Object data = getEventData();
		if(data instanceof RfeCommandParams) return ((RfeCommandParams)data).get(name);
		return event == null ? null : event.getParameter(name);
	}

}
