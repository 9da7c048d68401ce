package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries dragged rows between data tables of this program. The rows stay in memory; only a marker
 * goes through the platform's drag and drop.
 */
class DatatableTransfer extends ByteArrayTransfer {
	static final DatatableTransfer INSTANCE = new DatatableTransfer();
	private static final String TYPE_NAME = "realfire-datatable-rows";
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private Object rows;

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		rows = object;
		super.javaToNative(TYPE_NAME.getBytes(), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		return super.nativeToJava(transferData) == null ? null : rows;
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] {TYPE_NAME};
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] {TYPE_ID};
	}
}
