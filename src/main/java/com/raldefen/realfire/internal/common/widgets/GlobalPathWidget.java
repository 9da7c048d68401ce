/*
 * Edits a path that lives either on the local file system or in Google Drive. A type combo picks
 * the kind. Each change disposes the previous path control and builds either a FilePathChooser or
 * a GdriveWidget in a shared container. setGlobalPath and getGlobalPath convert between the
 * controls and a GlobalPath, and loadFrom and saveTo store that path under four attachments_folder
 * keys of a properties object.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.GlobalPath;
import com.raldefen.dataloader.common.model.GlobalPathType;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.model.GdriveWidgetOptions;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class GlobalPathWidget extends SubscribedPanel {
	
	private OptionCombo 		typeCombo;
	private FilePathChooser		fileSystemWidget;

	private SubscribedPanel 	pathContainer;

	private GdriveWidget 		driveWidget;

	private PathSelectionOptions options;

	public GlobalPathWidget(Composite panel, PathSelectionOptions options) {
		super(panel, SWT.NONE);		
		this.options = options;
			
		// Starts on file_system. getPathType parses the combo text with valueOf, so the text shown
		// must be an enum constant name.
		typeCombo =  new OptionCombo(this, Utils.getEnumLabels(GlobalPathType.class), GlobalPathType.file_system.name());
		// Each type change rebuilds the path control to match the new type.
		typeCombo.addModifyListener(Utils.createModifyListener(i -> refreshPathWidget()));
		
		// Holds the single path control for the current type, which is rebuilt on every type
		// change.
		pathContainer = new SubscribedPanel(this);
		pathContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		pathContainer.setLayout(Utils.defaultGridLayout());

		refreshPathWidget();
		
	}

	private void refreshPathWidget() {
		GlobalPathType type = getPathType();
		// The old control is disposed first, so the container never holds both kinds at once.
		Utils.disposeChildren(pathContainer);
		
		if(type.isFileSystem()) {
			FileChooserOptions pOptions = new FileChooserOptions();
			pOptions.setDialogMode(OpenSaveMode.open);
			// The choice between a file and a folder comes from the options, and the dialog opens
			// a path rather than saving one.
			pOptions.setSelectionMode(options.getType());
			
			fileSystemWidget = new FilePathChooser(pathContainer, pOptions);
			fileSystemWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
		}else if(type.isGoogleDrive()) {
			driveWidget = new GdriveWidget(pathContainer, new GdriveWidgetOptions().setPathType(options.getType()));
			driveWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		// Both the container and this panel are laid out again, because the new child's size can
		// differ from the old one's.
		pathContainer.layout(true);
		layout(true);
		
	}

	private GlobalPathType getPathType() {
		// Enum.valueOf throws IllegalArgumentException when the combo text is not a constant name.
		return GlobalPathType.valueOf(typeCombo.getText());
	}

	// only checks that the selected path type is a known one
	public boolean isValid(Consumer<StatusMessage> callback) {
		getPathType();
		return true;
	}

	public void setGlobalPath(GlobalPath globalPath) {
		GlobalPathType type = globalPath.getType();
		// The combo's modify listener may already rebuild the control. The explicit rebuild makes
		// sure the matching control exists before it is filled.
		typeCombo.setText(type.name());
		refreshPathWidget();
		
		if(type.isFileSystem()) {
			// Relies on refreshPathWidget having just created this control.
			fileSystemWidget.setValue(globalPath.getPath());
		}else if(type.isGoogleDrive()) {
			// The account is found by its stored name. If no account matches, setAccount receives
			// null and the combo keeps its current choice.
			driveWidget.setAccount(AccountRegistry.instance.findByName(globalPath.getAccountName()));
			driveWidget.setUrl(globalPath.getPath());
		}else {
			// Reached for a type that is neither file system nor Drive. By then the combo text has
			// already been changed.
			throw new UnsupportedOperationException();
		}
	}
	
	public GlobalPath getGlobalPath() {
		GlobalPath globalPath = new GlobalPath();
		
		GlobalPathType type = getPathType();
		globalPath.setType(type);
		
		if(type.isFileSystem()) {
			// Only the control for the current type is read. The other field may still point to a
			// disposed widget from an earlier type.
			globalPath.setPath(fileSystemWidget.getPath());
		}else if(type.isGoogleDrive()) {
			globalPath.setPath(driveWidget.getUrl());
			DataAccount da = driveWidget.getAccount();
			// With no account chosen in the combo, the account name and id stay unset.
			if(da != null) {
				globalPath.setAccountName(da.getName());
				globalPath.setAccountId(da.getId());
			}
		}else {
			throw new UnsupportedOperationException("GlobalPathType " + type + " is not supported");
		}
		
		return globalPath;
	}

	
	public void loadFrom(PropertiesBase<?> pojo) {
		GlobalPath globalPath = new GlobalPath();
		// Reads four keys. A missing type key defaults to file_system, so settings without it load
		// as a local path.
		globalPath.setAccountId(pojo.getString("attachments_folder_account_id"));
		globalPath.setAccountName(pojo.getString("attachments_folder_account_name"));
		globalPath.setPath(pojo.getString("attachments_folder"));
		globalPath.setType(GlobalPathType.valueOf(pojo.getString("attachments_folder_type", GlobalPathType.file_system.name())));
		setGlobalPath(globalPath);
		
	}

	public void saveTo(PropertiesBase<?> pojo) {
		GlobalPath globalPath = getGlobalPath();
		// Writes the same four keys that loadFrom reads. For a file-system path, the account
		// entries get whatever a new GlobalPath holds, because getGlobalPath does not set them.
		pojo.setString("attachments_folder", globalPath.getPath());
		pojo.setString("attachments_folder_type", globalPath.getType().name());
		pojo.setString("attachments_folder_account_name", globalPath.getAccountName());
		pojo.setString("attachments_folder_account_id", globalPath.getAccountId());
	}

}
