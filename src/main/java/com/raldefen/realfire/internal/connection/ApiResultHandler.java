/*
 * Each process method maps one kind of SOAP result (partner, tooling or metadata) to an error
 * text, null on success, and hands it to apply. Partner and tooling saves also pass an id getter.
 * apply removes records from the caller's list, so that list must be modifiable and ordered like
 * the results.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Applies the results of one API batch to the records it was built from. Results come in the
 * order of the records, so each call takes as many records from the front of the list as there
 * are results and removes them; the next batch then starts with the next records.
 */
public class ApiResultHandler {

	public void processSaveResults(List<SfdcRecord> records, List<com.sforce.soap.partner.SaveResult> results) {
		apply(records, results, r -> r.isSuccess() ? null : join(r.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage()),
				com.sforce.soap.partner.SaveResult::getId);
	}

	public void processDeleteResults(List<SfdcRecord> records, List<com.sforce.soap.partner.DeleteResult> results) {
		apply(records, results, r -> r.isSuccess() ? null : join(r.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage()), null);
	}

	public void processToolingSaveResults(List<SfdcRecord> records, List<com.sforce.soap.tooling.SaveResult> results) {
		apply(records, results, r -> r.isSuccess() ? null : join(r.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage()),
				com.sforce.soap.tooling.SaveResult::getId);
	}

	public void processToolingDeleteResults(List<SfdcRecord> records, List<com.sforce.soap.tooling.DeleteResult> results) {
		apply(records, results, r -> r.isSuccess() ? null : join(r.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage()), null);
	}

	public void processMetadataSaveResults(List<SfdcRecord> records, List<com.sforce.soap.metadata.SaveResult> results) {
		// Metadata saves use getErrorMessage for the text and pass no id getter, so no id is
		// copied back.
		apply(records, results, r -> r.isSuccess() ? null : getErrorMessage(r), null);
	}

	public void processMetadataDeleteResults(List<SfdcRecord> records, List<com.sforce.soap.metadata.DeleteResult> results) {
		apply(records, results, r -> r.isSuccess() ? null : join(r.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage()), null);
	}

	public String getErrorMessage(com.sforce.soap.metadata.SaveResult result) {
		return join(result.getErrors(), e -> e.getStatusCode() + ": " + e.getMessage());
	}

	private <R> void apply(List<SfdcRecord> records, List<R> results, Function<R, String> error, Function<R, String> newId) {
		for (R result : results) {
			// Extra results beyond the remaining records are ignored. If there are fewer results
			// than records, the leftover records stay in the list.
			if (records.isEmpty())
				return;
			SfdcRecord record = records.remove(0);
			String msg = error.apply(result);
			// Failure replaces the record's earlier errors with this one message. Example: two
			// errors give "CODE1: msg1, CODE2: msg2".
			if (msg != null) {
				record.clearErrors().addError(msg);
			} else {
				// Only new records take the returned id; records that already existed keep theirs
				// before being marked saved.
				if (newId != null && record.isNew())
					record.setId(newId.apply(result));
				record.saved();
			}
		}
	}

	private static <E> String join(E[] errors, Function<E, String> f) {
		// A null error array yields "Unknown error".
		return errors == null ? "Unknown error" : Arrays.stream(errors).map(f).collect(Collectors.joining(", "));
	}
}
