/*
 * Collects the settings for a user import: insert or update, a CSV file, a batch size and a
 * username suffix. The template menu writes a CSV of User field names at one of four levels and
 * opens it. On Import Users the path is checked, the fields are copied into ImportOptions, and the
 * connection's user manager runs the import before the dialog closes. A BusinessException shows
 * its message in the dialog and leaves it open for correction; any other exception goes to
 * Utils.handleError.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.MappedLink;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UsersImportDialog extends BaseDialog2 {
	/**
	 * The basic list is the first nine entries of the essential list, which adds status, company,
	 * contact and address fields.
	 */
	private List<String> basicFields = Dtils.listOf("Id", "FirstName", "LastName", "Email", "Username", "Alias", "ProfileId", "UserRoleId", "ManagerId");
	
	private List<String> essentialFields = Dtils.listOf("Id", "FirstName", "LastName", "Email", "Username", "Alias", "ProfileId", "UserRoleId", "ManagerId",
			"IsActive", "EmployeeNumber", "CompanyName", "Title", "Division", "Department", "Phone", "MobilePhone", "Fax", "Street", "City", "State", "PostalCode", "Country");

	private FilePathChooser fileChooser;
	private SalesforceConnection connection;
	private Text batchSizeText;
	private Text usernameSuffixText;
	private Combo operationCombo;
 
	
	public UsersImportDialog(Shell parent, SalesforceConnection connection) {
		super(parent, SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE, "UsersImportDialog", true);
		
		this.connection = connection;
	}
	
    protected Control createDialogArea(Composite parent) {
  	  setTitle("Users Import");
  	  setMessage("Specify the CSV file containing user details who needs to be inserted or updated");
  	  
	  Composite containerFull = (Composite)super.createDialogArea(parent);
	  
	  Composite container = new Composite(containerFull, SWT.NONE);
	  // The grid has three columns, so each row takes three cells, and the empty Labels fill
	  // unused cells so the next widget lands in the right column. For example, the operation rows
	  // are label, hint, blank, then blank, combo, blank.
	  GridLayout gl_container = new GridLayout(3, false);
	  container.setLayout(gl_container);
	  GridData gd_container = new GridData(GridData.FILL_BOTH);
	  container.setLayoutData(gd_container);
	  
	  Label fileLabel = new Label(container, SWT.NONE);
	  fileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	  fileLabel.setText("Import Operation");
	  
	  Label fileType = new Label(container, SWT.NONE);
	  fileType.setText("Are you inserting or Updating users?");
	  new Label(container, SWT.NONE);
	  new Label(container, SWT.NONE);
	  operationCombo =  new OptionCombo(container, Dtils.mapOf("insert", "Insert", "update", "Update"), "insert");
	  new Label(container, SWT.NONE);
	  
	  Label fileLabel1 = new Label(container, SWT.NONE);
	  GridData gd_fileLabel1 = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
	  fileLabel1.setLayoutData(gd_fileLabel1);
	  fileLabel1.setText("Input File");
	  
		// The link spans the two columns after the Input File label. The blank Label that follows
		// puts the file chooser in the middle column under it and the template toolbar in the
		// third column.
		MappedLink helpLink = new MappedLink(container, Dtils.mapOf("docs", UrlConstants.INSTANCE.getDocsUrl()));
		GridData gd_helpLink = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		helpLink.setLayoutData(gd_helpLink);
		helpLink.setText("Specify the CSV file containing users. You can download sample template with fields you looking to import.\n" + 
				"Learn more on how to import users at <a>docs</a>.");
		
		new Label(container, SWT.NONE);
		
	  fileChooser = new FilePathChooser(container, null);
	  GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	  fileChooser.setLayoutData(gd_text);
	  
	  Toolbar objectToolbar = new Toolbar(container);
	  objectToolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
	  
	  // Each item passes its level to downloadTemplate, which picks the header list by that word.
	  objectToolbar.addMenuItem("Download Template", null, null, (menuBuilder) -> {
	    menuBuilder.addItem("With Basic Fields", () -> {
	    	downloadTemplate("basic");
	    });
	    
	    menuBuilder.addItem("With Essential Fields", () -> {
	    	downloadTemplate("essential");
	    });
	    
	    menuBuilder.addItem("With Most Fields", () -> {
	    	downloadTemplate("most");
	    });
	    
	    menuBuilder.addItem("With All Fields", () -> {
	    	downloadTemplate("all");
	    });
	  });
		  	  
		  Label lblBatchSize = new Label(container, SWT.NONE);
		  lblBatchSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		  lblBatchSize.setText("Batch Size");
		  
		  Label hintBatchSize = new Label(container, SWT.WRAP);
		  hintBatchSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		  hintBatchSize.setText("If you want to use different batch size than default, specify batch size. Must be between 1 and 200 (inclusive)");
		  new Label(container, SWT.NONE);
	  
	  	  batchSizeText = new Text(container, SWT.BORDER);
		  	  // 200 matches the default passed to Dtils.parseInt in okPressed.
		  	  batchSizeText.setText("200");
		  	  GridData gd_text1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
	  	  gd_text1.widthHint = 108;
	  	  batchSizeText.setLayoutData(gd_text1);
	  	  
	  	  // This blank closes the batch-size row in the third column.
	  	  new Label(container, SWT.NONE);
	  	  Label lblUsernameSuffix = new Label(container, SWT.NONE);
	  	  lblUsernameSuffix.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
	  	  lblUsernameSuffix.setText("Username Suffix");
	  	  Label hintUsernameSuffix = new Label(container, SWT.WRAP);
	  	  hintUsernameSuffix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	  	  hintUsernameSuffix.setText("This suffix will be added to email to create username (if not specified for a record). This will usually be your sandbox name and empty for Production.");
	  	  
	  	  new Label(container, SWT.NONE);
	  	  
	  	  usernameSuffixText = new Text(container, SWT.BORDER);
	  	  GridData gd_text2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
	  	  gd_text2.widthHint = 116;
	  	  usernameSuffixText.setLayoutData(gd_text2);
	  	  new Label(container, SWT.NONE);
	  	  
	  return containerFull;
	}    
  
  private void downloadTemplate(String type) {
	// ask where to save
    String out = Utils.chooseSaveFile("users-import-" + type + "fields.csv", Dtils.listOf("csv"));
    if (Dtils.isBlank(out)) return;

    // basic and essential reuse the shared lists as they are; only the other branches add into
    // this fresh list, so addAll never changes the field lists.
    List<String> headers = new ArrayList<>();
    
    if("basic".equalsIgnoreCase(type)) {
    	headers = basicFields;
    }
    else if("essential".equalsIgnoreCase(type)) {
    	headers = essentialFields;
    }
    else if("most".equalsIgnoreCase(type)) {
    	// Essential fields come first, then the User object's creatable fields sorted by name.
    	// Booleans are left out, and so is any name already among the essential fields, compared
    	// ignoring case, so no column repeats.
    	SobjectDetails od = connection.getObjectDetails("User");
    	
    	headers.addAll(essentialFields);
    	headers.addAll(od.getCreatableFields().stream().sorted(TypeUtils.compare(SobjectField::getName)).filter(f -> !f.isTypeBoolean() && !Dtils.containsIgnoreCase(essentialFields, f.getName())).map(f -> f.getName()).collect(Collectors.toList()));
    }
    else {
    	// Works the same as "most" but keeps boolean fields; any type other than the three named
    	// ones also lands here.
    	SobjectDetails od = connection.getObjectDetails("User");
    	
    	headers.addAll(essentialFields);
    	headers.addAll(od.getCreatableFields().stream().sorted(TypeUtils.compare(SobjectField::getName)).filter(f -> !Dtils.containsIgnoreCase(essentialFields, f.getName())).map(f -> f.getName()).collect(Collectors.toList()));
    }
    
    String content = Dtils.toCsv(headers);
    Dtils.writeFile(out, content);
    Utils.openLocalFile(out);
  }

  @Override
	protected void okPressed() {
	  // A failed check has already set the error message, and returning keeps the dialog open.
	  if(!validateInput()) return;
	  // Clears any message left from an earlier failed attempt.
	  setErrorMessage(null);
	  
	  try { 
		  ImportOptions importOptions = new ImportOptions();
		  importOptions.setUsernameSuffix(usernameSuffixText.getText().trim());
		  // The batch size text is parsed with 200 as the default, and the suffix is trimmed, so a
		  // suffix of only spaces becomes empty.
		  importOptions.setBatchSize(Dtils.parseInt(batchSizeText.getText(), 200));
		  importOptions.setOperation(operationCombo.getText());
		  
		  // Writes the batch size held by the options back into the field, so the dialog shows the
		  // value the import used.
		  batchSizeText.setText("" + importOptions.getBatchSize());
		  
		  // The import returns before super.okPressed runs, so the dialog closes only after the
		  // import finishes without an exception.
		  connection.getUserManager().importUsers(new File(fileChooser.getPath()), importOptions);
	  }
	  catch(Exception e) {
		  // Business errors show inline so the user can fix the input; both branches return and
		  // keep the dialog open.
		  if(e instanceof BusinessException) {
			  setErrorMessage(e.getMessage());
		  }
		  else {
			  Utils.handleError(e);
		  }
		  return;
	  }
	  super.okPressed();
	}
	  
	  private boolean validateInput() {
		// The blank check runs first, so an empty path gets its own message before the file check.
		if(Dtils.isBlank(fileChooser.getPath())) {
			setErrorMessage("Please specify file containing Users to be imported");
			return false;
		}
		if(!Dtils.isValidFile(fileChooser.getPath())) {
			setErrorMessage("Specified file doesn't exit or invalid!");
			return false;
		}

		return true;
	}
	  
  	protected void createButtonsForButtonBar(Composite parent) {
  		// The Import Users button keeps OK_ID, so pressing it goes through okPressed.
  		createButton(parent, IDialogConstants.OK_ID, "Import Users", true);
  	    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
  	
  	@Override
  	protected Point getRfeInitialSize() {
  	    return new Point(700, 400);
  	}
}
