/*
 * Keeps a vertically scrolling list of sort rows for one object and turns them into an order by
 * clause. Each OrderByRow gets a fresh id and three callbacks: the shared onChange, one that
 * appends another row, and one that removes that row by id. The rows list mirrors the children of
 * rowContainer, so every add or removal updates both.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OrderByPanel extends Composite {

    private SobjectDetails sobjectDetails;

    private SalesforceConnection connection;

    private List<OrderByRow> rows = new ArrayList<OrderByRow>();

    private ScrolledComposite scroller;

    private Composite rowContainer;

    private Runnable onChange;

    public OrderByPanel(Composite parent, SalesforceConnection connection, SobjectDetails sobjectDetails, Runnable onChange) {
        super(parent, SWT.NONE);

        this.connection = connection;
        this.sobjectDetails = sobjectDetails;
        this.onChange = onChange;

        GridLayout defaultGridLayout = new GridLayout(1, false);
        defaultGridLayout.marginWidth = 0;
        defaultGridLayout.marginHeight = 0;
        setLayout(defaultGridLayout);

        // Only a vertical scrollbar is requested. With both expand flags on, the content fills the
        // viewport and is never sized below the 100 px minimum height set below.
        scroller = new ScrolledComposite(this, SWT.V_SCROLL);
        scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        GridLayout scrollerLayout = new GridLayout(1, false);
        scrollerLayout.marginWidth = 0;
        scrollerLayout.marginHeight = 0;

        scroller.setLayout(scrollerLayout);
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);

        rowContainer = new Composite(scroller, SWT.NONE);
        rowContainer.setLayout(new GridLayout(1, false));
        rowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        scroller.setContent(rowContainer);
        scroller.setMinHeight(100);
    }

    /**
     * This empty override lets the class subclass Composite, which SWT otherwise rejects.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Rows are dropped only when switching to an object with a different name, compared without
     * case. On the first call, with no details held, nothing is cleared. A row is then always
     * appended, so reapplying the same object adds one more row.
     */
    public void setSobjectDetails(SobjectDetails sobjectDetails) {
        if (this.sobjectDetails != null &&
                !sobjectDetails.getName().equalsIgnoreCase(this.sobjectDetails.getName())) {
            clearRows();
        }
        this.sobjectDetails = sobjectDetails;
        addRow();
    }

    private void clearRows() {
        rows.forEach(row -> row.dispose());
        rows.clear();
    }

    private void addRow() {
        OrderByRow row = new OrderByRow(rowContainer, connection, sobjectDetails, Utils.newUuid(),
                onChange, this::onRowAdded, this::removeRow);
        rows.add(row);
        rowContainer.layout();
        scroller.layout();
    }

    private void onRowAdded(String id) {
        addRow();
    }

    /**
     * The last remaining row is reset instead of disposed, so the panel always keeps a row to
     * edit. The iterator lets matching rows be removed while looping, and ids are compared without
     * case.
     */
    private void removeRow(String id) {

        if (rows.size() == 1) {
            rows.get(0).reset();
            return;
        }

        Iterator<OrderByRow> iter = rows.iterator();
        while(iter.hasNext()) {
            OrderByRow row = iter.next();
            if (row.getId().equalsIgnoreCase(id)) {
                row.dispose();
                iter.remove();
            }
        }
        rowContainer.layout();
    }

    /**
     * Incomplete rows are skipped. Complete clauses X and Y give "order by X, Y". No complete rows
     * give an empty string with no prefix.
     */
    public String getOrderBy() {
        String orderBy = rows.stream().filter(row -> row.isComplete()).map(row -> row.getOrderByClause()).collect(Collectors.joining(", "));
        if (Dtils.isNotBlank(orderBy)) {
            orderBy = "order by " + orderBy;
        }
        return orderBy;
    }
}
