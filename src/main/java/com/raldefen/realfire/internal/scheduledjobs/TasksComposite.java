/*
 * Edits a job's ordered task list in an SWT panel made of a dataload combo, four buttons and a
 * checkable table. The constructor copies the job's tasks into a working list. Each button edits
 * that list, and refresh then rebuilds the table from it. Active flags live only in the table's
 * check marks, so each edit first calls readActive to copy them into the tasks before refresh
 * wipes the rows. isValid rejects an empty list, and applyFields numbers the tasks by position and
 * hands a copy back to the job.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTaskType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tasks of a job, run in the listed order: each runs one dataload, and a checked row is active.
 * The job's task list changes only in applyFields.
 */
public class TasksComposite extends Composite {

	private final ScheduledJob job;
	private final Consumer<StatusMessage> messageHandler;
	private final List<ScheduledTask> tasks;
	/**
	 * Dataload id mapped to its name; the LinkedHashMap keeps the order in which the service
	 * listed them.
	 */
	private final Map<String, String> dataloads = new LinkedHashMap<>();
	private OptionCombo dataloadCombo;
	private Table table;

	public TasksComposite(Composite parent, ScheduledJob job, Consumer<StatusMessage> messageHandler) {
		super(parent, SWT.NONE);
		this.job = job;
		this.messageHandler = messageHandler;
		// A copy, so add, remove and move change only this list and leave the job's own list
		// alone.
		this.tasks = new ArrayList<>(job.getTasks());
		// Five columns: the combo and four buttons fill the first row, and the table spans all
		// five below it.
		setLayout(new GridLayout(5, false));

		DataloadService.instance.listDataloads().forEach(d -> dataloads.put(d.getId(), d.getName()));
		dataloadCombo = new OptionCombo(this, dataloads, null);
		dataloadCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton("Add Dataload", this::addTask);
		addButton("Remove", this::removeTask);
		addButton("Up", () -> move(-1));
		addButton("Down", () -> move(1));

		table = new Table(this, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		for (String title : new String[] { "Name", "Type", "Dataload Id" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(200);
		}
		refresh();
	}

	private void addButton(String text, Runnable action) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
	}

	private void addTask() {
		// Used as the dataload id: it keys the dataloads map and becomes the task's details; null
		// means nothing is chosen.
		String id = dataloadCombo.getText();
		if (id == null) {
			messageHandler.accept(StatusMessage.error("Please select a Dataload to add it as a task"));
			return;
		}
		// Must run before the list changes, because readActive pairs rows with tasks by index and
		// they match only while the table still mirrors the list.
		readActive();
		tasks.add(new ScheduledTask().setType(ScheduledTaskType.dataload).setName(dataloads.get(id)).setDetails(id));
		refresh();
		// Selects the new last row so Up can move it at once.
		table.setSelection(tasks.size() - 1);
	}

	private void removeTask() {
		int index = table.getSelectionIndex();
		if (index < 0)
			return;
		readActive();
		tasks.remove(index);
		refresh();
	}

	private void move(int delta) {
		int index = table.getSelectionIndex();
		int target = index + delta;
		// With three tasks, Down on index 2 gives target 3 and Up on index 0 gives -1; both do
		// nothing, as does having no selection.
		if (index < 0 || target < 0 || target >= tasks.size())
			return;
		readActive();
		// Remove then insert: index 1 with delta 1 takes the task out of slot 1 and puts it in
		// slot 2, swapping it with its neighbour.
		tasks.add(target, tasks.remove(index));
		refresh();
		// Keeps the moved task selected so repeated clicks keep moving it.
		table.setSelection(target);
	}

	private void refresh() {
		// Rebuilds from scratch, so any check marks not yet read back are lost here.
		table.removeAll();
		for (ScheduledTask task : tasks) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { task.getName(), String.valueOf(task.getType()), task.getDetails() });
			item.setChecked(task.isActive());
		}
	}

	// the check marks are kept in the rows until they are read back
	private void readActive() {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			// Assumes rows and tasks have the same length and order, which holds only while
			// nothing has edited the list since the last refresh.
			tasks.get(i).setActive(items[i].getChecked());
		}
	}

	public boolean isValid() {
		if (tasks.isEmpty()) {
			messageHandler.accept(StatusMessage.error("Please add at least one task"));
			return false;
		}
		return true;
	}

	public void applyFields() {
		// Picks up check marks changed since the last edit.
		readActive();
		for (int i = 0; i < tasks.size(); i++) {
			// The order is the zero-based table position, so the row order becomes the run order.
			tasks.get(i).setOrder(i).setJob(job);
		}
		// A copy, so later edits in this panel do not reach the job until applyFields runs again.
		job.setTasks(new ArrayList<>(tasks));
	}

	/**
	 * Empty override so SWT allows this subclass of Composite; the default check would throw.
	 */
	@Override
	protected void checkSubclass() {
	}
}
