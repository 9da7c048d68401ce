// Stand-in for the maker's separate Dataloader program, written from its callers in this project: DataloadRunner
// starts it as `java -jar raldefen-dataloader-<version>.jar` (the build makes the jar, see README).
package com.raldefen.dataloader.app;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.XmlObject;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a dataload with the files DataloadRunner hands over: --dataloader.dataloadUrls=<dataload
 * json>,<data sources json>, --dataloader.dataloadRunUrl=<run json>, --logging.file=<run log> and
 * --dataloader.optionsUrl=<options json> (debug logs each record). The run file keeps the status,
 * the dataload with each step's status, stats and files, and the api usage up to date.
 * Insert, update, upsert and delete steps read the step's CSV file through its mapping and write
 * to the org with the partner API in batches. Each step writes a success, an error and a status
 * file (Id, Status, Error, then the input columns) into the run folder: the first two are its
 * output urls, the last its status url. Unless the step turns it off, the Id, realfire_status,
 * realfire_errors and realfire_processed_at go back into the input file, and rows marked Success
 * there are skipped. DML update and delete steps (DML jobs) take the records their statement's
 * query finds, and set each SET formula's value or delete them. A dry run changes nothing in the
 * org; a ".cancel" file next to the run file stops the run before the next batch.
 */
public class Dataloader {

	private static final List<String> STATUS_COLUMNS = List.of("realfire_status", "realfire_errors", "realfire_processed_at");

	private final File runFile;
	private final DataloadRun run;
	private final Map<String, Object> sfdcSources;
	private final boolean debug;
	private final PrintWriter log;
	private final Map<String, PartnerConnection> connections = new HashMap<>();
	private final Map<String, Map<String, Long>> apiUsage = new LinkedHashMap<>();

	private interface Call {
		Object[] call(SObject[] records) throws ConnectionException;
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>();
		for (String a : args) {
			opts.put(StringUtils.substringBetween(a, "--", "="), StringUtils.substringAfter(a, "="));
		}
		String[] urls = opts.get("dataloader.dataloadUrls").split(",");
		File runFile = new File(opts.get("dataloader.dataloadRunUrl"));
		Map<String, Object> options = JsonMapper.INSTANCE.toObject(Files.readString(new File(opts.get("dataloader.optionsUrl")).toPath()));
		Map<String, Object> sources = JsonMapper.INSTANCE.toObject(Files.readString(new File(urls[1]).toPath()));
		Map<String, Object> sfdc = (Map<String, Object>) ((Map<String, Object>) sources.get("dataSources")).get("sfdc");
		try (PrintWriter log = new PrintWriter(new FileWriter(opts.get("logging.file"), StandardCharsets.UTF_8, true), true)) {
			new Dataloader(runFile, sfdc == null ? Map.of() : sfdc, Boolean.TRUE.equals(options.get("debug")), log)
					.run(JsonMapper.INSTANCE.toObject(new File(urls[0]), Dataload.class));
		}
		System.exit(0);
	}

	Dataloader(File runFile, Map<String, Object> sfdcSources, boolean debug, PrintWriter log) {
		this.runFile = runFile;
		this.run = JsonMapper.INSTANCE.toObject(runFile, DataloadRun.class);
		this.sfdcSources = sfdcSources;
		this.debug = debug;
		this.log = log;
	}

	void run(Dataload dataload) {
		dataload.fillStepIndices();
		run.setDataload(dataload);
		run.setStatus(RunStatus.processing);
		save();
		log("Starting run " + run.getId() + " of the Dataload [" + dataload.getName() + "]" + (run.isDry_run() ? " as a dry run" : ""));
		RunStatus status = RunStatus.completed;
		List<DataloadStep> steps = dataload.getSteps();
		for (int i = 0; i < steps.size() && status != RunStatus.error && status != RunStatus.cancelled; i++) {
			DataloadStep step = steps.get(i);
			if (!step.isActive()) {
				step.setRun_status(RunStatus.skipped);
				continue;
			}
			run.setProcessing_step_index(i);
			step.setRun_status(RunStatus.processing);
			step.setStarted_at(ZonedDateTime.now());
			save();
			try {
				RunStatus stepStatus = runStep(step);
				step.setRun_status(stepStatus);
				status = stepStatus == RunStatus.completed ? status : stepStatus;
			} catch (Exception e) {
				String msg = StringUtils.defaultIfBlank(e.getMessage(), e.toString());
				log.println(OffsetDateTime.now() + " ERROR Step# " + step.getIndex() + " failed: " + msg);
				e.printStackTrace(log);
				step.setRun_status(RunStatus.error);
				step.setRun_message(msg);
				run.setMessage("Step# " + step.getIndex() + " - " + step.getName() + ": " + msg);
				run.setStacktrace(Stream.concat(Stream.of(e.toString()), Arrays.stream(e.getStackTrace()).map(String::valueOf))
						.collect(Collectors.toList()));
				status = RunStatus.error;
			}
			step.setCompleted_at(ZonedDateTime.now());
		}
		if (status == RunStatus.completed_with_errors) {
			run.setMessage(steps.stream().filter(s -> s.getRun_status() == RunStatus.completed_with_errors)
					.map(s -> "Step# " + s.getIndex() + " - " + s.getName() + ": " + s.getRun_message()).collect(Collectors.joining("\n")));
		}
		run.setProcessing_step_index(null);
		run.setTask(null);
		run.setStatus(status);
		run.setCompleted_at(ZonedDateTime.now());
		save();
		log("Run " + run.getId() + " ended as " + status);
	}

	private RunStatus runStep(DataloadStep step) throws Exception {
		DataloadType type = step.getType();
		boolean dml = type.isDmlUpdate() || type == DataloadType.sql_delete;
		DataloadType op = type.isDmlUpdate() ? DataloadType.update : type == DataloadType.sql_delete ? DataloadType.delete : type;
		StepSource in = step.getInput();
		StepSource target = dml ? in : step.getOutput();
		log("Step# " + step.getIndex() + " - " + step.getName() + " (" + type.getLabel() + ")");
		if (!op.isInsert() && !op.isUpdate() && !op.isUpsert() && op != DataloadType.delete) {
			throw new BusinessException("Steps of type " + type.getLabel() + " are not supported by this Dataloader");
		}
		if (in == null || in.getUrlObj() == null || !(dml ? in.isSfdc() : in.getUrlObj().isFile())) {
			throw new BusinessException(dml ? "The step's input must be a Salesforce connection" : "The step's input must be a CSV file");
		}
		if (target == null || !target.isSfdc() || !dml && StringUtils.isBlank(target.getString("sobject"))) {
			throw new BusinessException("The step's output must be a Salesforce object");
		}
		String conn = target.getUrlObj().getName();
		PartnerConnection pc = connection(conn, target.getString("assignment_rule"));
		String key = op.isUpsert() ? target.getString("upsert_field", "Id") : "Id";
		List<String> headers = new ArrayList<>();
		List<String[]> rows = new ArrayList<>();
		List<DataloadMappingEntry> entries = new ArrayList<>();
		String sobject;
		File input = null;
		CsvFormat format = null;
		if (dml) {
			Statement.Dml statement = (Statement.Dml) SfSqlUtils.parseToSingleStatement(in.getString("sql"), "DML");
			sobject = statement.getObject();
			if (statement instanceof UpdateStatement) {
				((UpdateStatement) statement).getAssignments().forEach((f, formula) -> {
					DataloadMappingEntry e = new DataloadMappingEntry().setOutput_field(f);
					e.setDefault_formula(formula);
					entries.add(e);
				});
			}
			query(pc, conn, statement.toSoql(), headers, rows);
		} else {
			sobject = target.getString("sobject");
			input = new File(in.getUrlObj().getPath().replace("${run.dir}", runFile.getParent()));
			CsvParserSettings settings = new CsvParserSettings();
			settings.setHeaderExtractionEnabled(true);
			settings.setLineSeparatorDetectionEnabled(true);
			settings.setMaxCharsPerColumn(-1);
			if (StringUtils.isNotEmpty(in.getString("file_delimiter"))) {
				settings.getFormat().setDelimiter(in.getString("file_delimiter").charAt(0));
			}
			CsvParser parser = new CsvParser(settings);
			parser.beginParsing(input, StandardCharsets.UTF_8);
			headers.addAll(Arrays.asList(parser.getContext().headers()));
			format = parser.getDetectedFormat() == null ? settings.getFormat() : parser.getDetectedFormat();
			for (String[] row; (row = parser.parseNext()) != null;) {
				rows.add(Arrays.copyOf(row, headers.size()));
			}
			parser.stopParsing();
			if (step.getMapping() != null) {
				step.getMapping().getEntries().stream().filter(e -> StringUtils.isNotBlank(e.getOutput_field())
						&& (StringUtils.isNotBlank(e.getInput_field()) || StringUtils.isNotBlank(e.getDefault_formula())))
						.forEach(entries::add);
			}
		}
		String[][] results = new String[rows.size()][];
		List<Integer> pending = new ArrayList<>();
		int statusCol = indexOf(headers, STATUS_COLUMNS.get(0));
		for (int i = 0; i < rows.size(); i++) {
			if (target.getBoolean("ignore_processed_records", true) && statusCol >= 0 && "Success".equalsIgnoreCase(rows.get(i)[statusCol])) {
				results[i] = new String[] { "", "Skipped", "Processed before" };
			} else {
				pending.add(i);
			}
		}

		int batchSize = target.getInt("write_batch_size", 200, 1, 200);
		boolean nulls = target.getBoolean("process_null_values", true);
		RunStatus status = RunStatus.completed;
		for (int from = 0; from < pending.size(); from += batchSize) {
			if (new File(runFile.getPath() + ".cancel").exists()) {
				log("The run is cancelled");
				status = RunStatus.cancelled;
				break;
			}
			List<Integer> idx = new ArrayList<>();
			List<SObject> records = new ArrayList<>();
			for (int i : pending.subList(from, Math.min(from + batchSize, pending.size()))) {
				try {
					records.add(record(op, sobject, key, entries, headers, rows.get(i), nulls));
					idx.add(i);
					results[i] = run.isDry_run() ? new String[] { "", "Skipped", "Dry run" } : null;
				} catch (Exception e) {
					results[i] = new String[] { "", "Error", StringUtils.defaultIfBlank(e.getMessage(), e.toString()) };
				}
			}
			if (!run.isDry_run()) {
				write(pc, conn, op, sobject, key, idx, records, results);
			}
			stats(step, results);
			run.setTask("Step# " + step.getIndex() + ": " + step.getStats().getDone() + " of " + rows.size() + " records");
			save();
		}
		stats(step, results);

		String base = runFile.getParent() + "/step" + step.getIndex() + "-" + sobject + "-";
		List<String> columns = headers.stream().filter(h -> !STATUS_COLUMNS.contains(h.toLowerCase()) && !h.equalsIgnoreCase("Id"))
				.collect(Collectors.toList());
		step.setInput_urls(input == null ? null : List.of(input.getAbsolutePath()));
		step.setOutput_urls(List.of(writeResults(base + "success.csv", "Success", columns, headers, rows, results),
				writeResults(base + "error.csv", "Error", columns, headers, rows, results)));
		step.setStatus_urls(List.of(writeResults(base + "status.csv", null, columns, headers, rows, results)));
		if (input != null && !run.isDry_run() && target.getBoolean("write_idstatus_to_input_source", true)) {
			writeBack(input, format, headers, rows, results, !op.isDelete());
		}
		if (status == RunStatus.completed && step.getStats().getErrors() > 0) {
			step.setRun_message(step.getStats().getErrors() + " of " + rows.size() + " records failed, see the error file");
			return RunStatus.completed_with_errors;
		}
		return status;
	}

	private SObject record(DataloadType type, String sobject, String key, List<DataloadMappingEntry> entries, List<String> headers,
			String[] row, boolean nulls) {
		Map<String, Object> vars = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int c = 0; c < headers.size(); c++) {
			vars.put(headers.get(c), row[c]);
		}
		SObject so = new SObject();
		so.setType(sobject);
		String keyValue = (String) vars.get(key);
		List<String> toNull = new ArrayList<>();
		for (DataloadMappingEntry e : entries) {
			String field = e.getOutput_field();
			String v = value(e, vars);
			if (field.equalsIgnoreCase(key)) {
				keyValue = v;
			}
			if (field.equalsIgnoreCase("Id")) {
				if (!type.isInsert()) {
					so.setId(StringUtils.trimToNull(v));
				}
			} else if (StringUtils.isNotEmpty(v)) {
				so.setField(field, v);
			} else if (nulls && !type.isInsert()) {
				toNull.add(field);
			}
		}
		if (type.isDelete()) {
			so = new SObject();
			so.setId(StringUtils.trimToNull(keyValue));
		} else if (key.equalsIgnoreCase("Id") && !type.isInsert() && so.getId() == null) {
			so.setId(StringUtils.trimToNull(keyValue));
		} else if (type.isUpsert() && !key.equalsIgnoreCase("Id") && so.getField(key) == null) {
			so.setField(key, keyValue);
		}
		if ((type.isUpdate() || type.isDelete()) && so.getId() == null
				|| type.isUpsert() && !key.equalsIgnoreCase("Id") && StringUtils.isBlank(keyValue)) {
			throw new BusinessException("The record has no " + key);
		}
		so.setFieldsToNull(toNull.toArray(new String[0]));
		return so;
	}

	private String value(DataloadMappingEntry e, Map<String, Object> vars) {
		Field field = new Field(e.getInput_field());
		Object v = StringUtils.isBlank(e.getInput_field()) ? null : vars.get(e.getInput_field());
		if (StringUtils.isEmpty((String) v) && StringUtils.isNotBlank(e.getDefault_formula())) {
			v = new FormulaServiceImpl().evaluate(e.getDefault_formula(), vars, field, v);
		}
		if (StringUtils.isNotBlank(e.getTransform_formula())) {
			v = new FormulaServiceImpl().evaluate(e.getTransform_formula(), vars, field, v);
		}
		return v == null ? null : v.toString();
	}

	/** Upserts go as updates of the records found by their key and creates of the others. */
	private void write(PartnerConnection pc, String conn, DataloadType type, String sobject, String key, List<Integer> idx,
			List<SObject> records, String[][] results) throws ConnectionException {
		if (type.isDelete()) {
			call(conn, "delete", idx, records, results, recs -> pc.delete(Arrays.stream(recs).map(SObject::getId).toArray(String[]::new)));
		} else if (type.isInsert()) {
			call(conn, "create", idx, records, results, pc::create);
		} else if (type.isUpdate()) {
			call(conn, "update", idx, records, results, pc::update);
		} else {
			Map<String, String> ids = new HashMap<>();
			if (!key.equalsIgnoreCase("Id") && !records.isEmpty()) {
				String in = records.stream().map(r -> "'" + r.getField(key).toString().replace("\\", "\\\\").replace("'", "\\'") + "'")
						.distinct().collect(Collectors.joining(","));
				count(conn, "query");
				for (SObject found : pc.query("SELECT Id, " + key + " FROM " + sobject + " WHERE " + key + " IN (" + in + ")").getRecords()) {
					ids.put(String.valueOf(found.getField(key)).toLowerCase(), found.getId());
				}
			}
			List<Integer> createIdx = new ArrayList<>(), updateIdx = new ArrayList<>();
			List<SObject> creates = new ArrayList<>(), updates = new ArrayList<>();
			for (int r = 0; r < records.size(); r++) {
				SObject so = records.get(r);
				String id = key.equalsIgnoreCase("Id") ? so.getId() : ids.get(so.getField(key).toString().toLowerCase());
				so.setId(id);
				(id == null ? createIdx : updateIdx).add(idx.get(r));
				(id == null ? creates : updates).add(so);
			}
			call(conn, "create", createIdx, creates, results, pc::create);
			call(conn, "update", updateIdx, updates, results, pc::update);
		}
	}

	private void call(String conn, String api, List<Integer> idx, List<SObject> records, String[][] results, Call call)
			throws ConnectionException {
		if (records.isEmpty()) {
			return;
		}
		Object[] rs = call.call(records.toArray(new SObject[0]));
		count(conn, api);
		for (int r = 0; r < rs.length; r++) {
			boolean ok = rs[r] instanceof SaveResult ? ((SaveResult) rs[r]).isSuccess() : ((DeleteResult) rs[r]).isSuccess();
			String id = rs[r] instanceof SaveResult ? ((SaveResult) rs[r]).getId() : ((DeleteResult) rs[r]).getId();
			com.sforce.soap.partner.Error[] errors = rs[r] instanceof SaveResult ? ((SaveResult) rs[r]).getErrors()
					: ((DeleteResult) rs[r]).getErrors();
			String error = Arrays.stream(errors).map(e -> e.getStatusCode() + ": " + e.getMessage()
					+ (e.getFields() == null || e.getFields().length == 0 ? "" : " " + Arrays.toString(e.getFields())))
					.collect(Collectors.joining("; "));
			results[idx.get(r)] = new String[] { StringUtils.defaultIfEmpty(id, StringUtils.defaultString(records.get(r).getId())),
					ok ? "Success" : "Error", error };
			if (debug) {
				log("Row " + (idx.get(r) + 1) + ": " + String.join(" ", results[idx.get(r)]));
			}
		}
	}

	/** The records of a query as rows under their field names, nested records left out. */
	private void query(PartnerConnection pc, String conn, String soql, List<String> headers, List<String[]> rows) throws ConnectionException {
		List<Map<String, String>> records = new ArrayList<>();
		count(conn, "query");
		for (QueryResult result = pc.query(soql);; result = pc.queryMore(result.getQueryLocator())) {
			for (SObject so : result.getRecords()) {
				Map<String, String> values = new LinkedHashMap<>();
				for (Iterator<XmlObject> children = so.getChildren(); children.hasNext();) {
					XmlObject child = children.next();
					String name = child.getName().getLocalPart();
					if (!name.equals("type") && !child.hasChildren() && indexOf(headers, name) < 0) {
						headers.add(name);
					}
					values.putIfAbsent(name, child.getValue() == null ? null : child.getValue().toString());
				}
				records.add(values);
			}
			if (result.isDone()) {
				break;
			}
			count(conn, "queryMore");
		}
		records.forEach(r -> rows.add(headers.stream().map(r::get).toArray(String[]::new)));
	}

	private void count(String conn, String api) {
		apiUsage.computeIfAbsent(conn, c -> new LinkedHashMap<>()).merge(api, 1L, Long::sum);
	}

	@SuppressWarnings("unchecked")
	private PartnerConnection connection(String name, String assignmentRule) throws ConnectionException {
		Map<String, Object> source = (Map<String, Object>) sfdcSources.get(name);
		if (source == null) {
			throw new BusinessException("No session was handed over for the Salesforce connection [" + name + "]");
		}
		if (!connections.containsKey(name)) {
			Map<String, Object> props = (Map<String, Object>) source.get("properties");
			ConnectorConfig config = new ConnectorConfig();
			config.setSessionId((String) props.get("session_id"));
			config.setServiceEndpoint((String) props.get("server_url"));
			connections.put(name, new PartnerConnection(config));
		}
		PartnerConnection pc = connections.get(name);
		pc.clearAssignmentRuleHeader();
		if (StringUtils.isNotBlank(assignmentRule)) {
			boolean useDefault = assignmentRule.equals("default");
			pc.setAssignmentRuleHeader(useDefault ? null : assignmentRule, useDefault);
		}
		return pc;
	}

	private void stats(DataloadStep step, String[][] results) {
		int success = 0, errors = 0, skipped = 0;
		for (String[] r : results) {
			success += r != null && r[1].equals("Success") ? 1 : 0;
			errors += r != null && r[1].equals("Error") ? 1 : 0;
			skipped += r != null && r[1].equals("Skipped") ? 1 : 0;
		}
		ProcessingStats stats = new ProcessingStats();
		stats.set(results.length, success + errors + skipped, success, errors, skipped);
		step.setStats(stats);
	}

	/** The rows with the given status (all rows that have a result when null). */
	private String writeResults(String path, String status, List<String> columns, List<String> headers, List<String[]> rows,
			String[][] results) {
		CsvWriter writer = new CsvWriter(new File(path), StandardCharsets.UTF_8, new CsvWriterSettings());
		List<String> head = new ArrayList<>(List.of("Id", "Status", "Error"));
		head.addAll(columns);
		writer.writeHeaders(head);
		for (int i = 0; i < rows.size(); i++) {
			if (results[i] != null && (status == null || status.equals(results[i][1]))) {
				List<String> line = new ArrayList<>(Arrays.asList(results[i]));
				for (String c : columns) {
					line.add(rows.get(i)[headers.indexOf(c)]);
				}
				writer.writeRow(line);
			}
		}
		writer.close();
		return new File(path).getAbsolutePath();
	}

	private void writeBack(File input, CsvFormat format, List<String> headers, List<String[]> rows, String[][] results, boolean withId) {
		List<String> head = new ArrayList<>(headers);
		for (String c : withId ? Stream.concat(Stream.of("Id"), STATUS_COLUMNS.stream()).collect(Collectors.toList()) : STATUS_COLUMNS) {
			if (indexOf(head, c) < 0) {
				head.add(c);
			}
		}
		CsvWriterSettings settings = new CsvWriterSettings();
		settings.getFormat().setDelimiter(format.getDelimiter());
		CsvWriter writer = new CsvWriter(input, StandardCharsets.UTF_8, settings);
		writer.writeHeaders(head);
		String now = OffsetDateTime.now().toString();
		for (int i = 0; i < rows.size(); i++) {
			String[] row = Arrays.copyOf(rows.get(i), head.size());
			if (results[i] != null && !results[i][1].equals("Skipped")) {
				if (withId && StringUtils.isNotEmpty(results[i][0])) {
					row[indexOf(head, "Id")] = results[i][0];
				}
				row[indexOf(head, STATUS_COLUMNS.get(0))] = results[i][1];
				row[indexOf(head, STATUS_COLUMNS.get(1))] = results[i][2];
				row[indexOf(head, STATUS_COLUMNS.get(2))] = now;
			}
			writer.writeRow((Object[]) row);
		}
		writer.close();
	}

	private static int indexOf(List<String> headers, String name) {
		for (int i = 0; i < headers.size(); i++) {
			if (name.equalsIgnoreCase(headers.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Written aside and moved in place, so the program never reads half a file. */
	private void save() {
		run.setUpdated_at(ZonedDateTime.now());
		run.setApi_usage(apiUsage.isEmpty() ? null : apiUsage);
		File tmp = new File(runFile.getParentFile(), ".raldefen-dataload-run.tmp");
		JsonMapper.INSTANCE.writeFile(tmp, run);
		try {
			Files.move(tmp.toPath(), runFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			throw new IllegalStateException("Could not write the run file " + runFile, e);
		}
	}

	private void log(String msg) {
		log.println(OffsetDateTime.now() + " INFO " + msg);
	}
}
