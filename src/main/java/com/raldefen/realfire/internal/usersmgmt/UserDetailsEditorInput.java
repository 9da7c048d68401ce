/*
 * Editor input that shows details for a set of users on one connection. It titles itself by the
 * single user's name or by the user count, and it builds a UserDetailsWidget for its content.
 * Equality and hashing both use the connection name plus the id list, so the same users on the
 * same connection give an equal input.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UserDetailsEditorInput extends WidgetedEditorInput {
	private UserRecordCollection records;
	private SalesforceConnection connection;
	
	public UserDetailsEditorInput(SalesforceConnection connection, UserRecordCollection records) {
		this.connection = connection;
		this.records = records;
	}
	
	@Override
	public String getName() {
		// With exactly one record the title names that user; otherwise it gives the count, e.g.
		// three records give "User Details - 3 Users".
		if(records.getRecords().size() == 1)
			return "User Details - " + records.getRecords().get(0).getName();
		
		return "User Details - " + records.getRecords().size() + " Users";
	}
	
	@Override
	public String getToolTipText() {
		return connection.getName() + " - " + getName();
	}
	
	public Image getImage() {
		return UIResources.getImage("user.png");
	}
	
	@Override
	public Control createWidget(Composite comp) {
		return new UserDetailsWidget(comp, connection, records);
	}
	
    @Override
	public int hashCode() {
		return (connection.getName() + records.getIds()).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		
		if(this == obj) return true;		
		if (!this.getClass().equals(obj.getClass())) {
            return false;
        }
		
		// Two inputs of this class count as equal when their connection names and id lists match.
		UserDetailsEditorInput other = (UserDetailsEditorInput) obj;
		// String.valueOf turns a null name or id list into "null" instead of throwing. Id order
		// matters, so the same users in another order are not equal.
		return String.valueOf(connection.getName()).equals(String.valueOf(other.connection.getName()))
				&& String.valueOf(records.getIds()).equals(String.valueOf(other.records.getIds()));
	}

}
