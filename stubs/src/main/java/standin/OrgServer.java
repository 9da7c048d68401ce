// Stand-in for a Salesforce org, which can't be reached here: a small server on localhost that
// answers the calls the program makes, from an in-memory org loaded from standin/org.json (Org):
// password login and the partner SOAP API (query, queryMore, create, update, delete,
// resetPassword, invalidateSessions), the metadata API (listMetadata, readMetadata, describeValueType,
// retrieve, deploy and their status checks), the tooling SOAP API (describeGlobal, describeSObject,
// create, update, delete, executeAnonymous), the REST and tooling REST calls (query, queryAll, query explain, search,
// async-queries, sobjects, describe, records, list views, limits, record counts, recent items,
// executeAnonymous, log bodies) and the web pages frontdoor.jsp and the debug log download.
// Apex isn't run: executeAnonymous succeeds and leaves a debug log of its System.debug lines, headed
// by the levels of the call's DebuggingHeader.
// Start it with
//   java -cp "target/classes:$(cat target/classpath.txt)" standin.OrgServer [port] [data file]
// and point a connection's login at it with -Drealfire.loginUrl=http://localhost:<port> (README).
package standin;

import com.sforce.soap.metadata.AsyncRequestState;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CancelDeployResult;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployProblemType;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.DescribeValueTypeResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ManageableState;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;
import com.sforce.soap.metadata.RunTestsResult;
import com.sforce.soap.metadata.ValueTypeField;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.ws.bind.XMLizable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Element;

import standin.Org.SfError;
import standin.Org.Type;

/**
 * Each request is dispatched by path to the SOAP, REST or web-page handlers, and every call except
 * login, the root page and the REST version list must carry a session id from the sessions map,
 * which maps it to a user id. An SfError thrown anywhere below is turned into a SOAP fault or a
 * JSON error list, with the HTTP status chosen from its code. Query pages that are not the last
 * leave a Cursor under their locator, and queryMore or nextRecordsUrl removes it to build the next
 * page. Retrieve and deploy store their finished results in jobs for the status checks, and async
 * queries are kept in asyncQueries for listing.
 */
public class OrgServer {
	private static final Pattern REST = Pattern.compile("/services/data/v(\\d+\\.\\d+)(/.*)?");
	private static final Pattern SOAP = Pattern.compile("/services/Soap/[umT]/(\\d+\\.\\d+).*");
	private static final Pattern SOSL = Pattern.compile("(?is)\\s*find\\s*\\{((?:[^}\\\\]|\\\\.)*)\\}\\s*(?:in\\s+(all|name|email|phone)\\s+fields)?"
			+ "\\s*(?:returning\\s+(.*?))?\\s*(?:limit\\s+(\\d+))?\\s*");
	private static final Pattern DEBUG = Pattern.compile("(?i)System\\s*\\.\\s*debug\\s*\\(");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Org org;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Cursor> cursors = new HashMap<>();
	private final Map<String, XMLizable> jobs = new HashMap<>();
	private final Map<String, Map<String, Object>> asyncQueries = new LinkedHashMap<>();

	/** The rows of a query not yet fetched, from next on. */
	private static class Cursor {
		final List<Map<String, Object>> rows;
		final int next, batch;
		final String id;

		Cursor(String id, List<Map<String, Object>> rows, int next, int batch) {
			this.id = id;
			this.rows = rows;
			this.next = next;
			this.batch = batch;
		}
	}

	OrgServer(Org org) {
		this.org = org;
	}

	/** Serves the org of the data file shipped with the stand-in. */
	public static HttpServer start(int port) throws IOException {
		try (InputStream in = OrgServer.class.getResourceAsStream("/standin/org.json")) {
			return start(port, in);
		}
	}

	public static HttpServer start(int port, InputStream data) throws IOException {
		OrgServer org = new OrgServer(new Org(data));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", org::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				start(port, in);
			}
		} else {
			start(port);
		}
		System.out.println("org stand-in listening on http://localhost:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			InputStream in = ex.getRequestBody();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			byte[] body = in.readAllBytes();
			String path = ex.getRequestURI().getPath();
			System.out.println("org stand-in: " + ex.getRequestMethod() + " " + path);
			if (path.startsWith("/services/Soap/")) {
				soap(ex, path, body);
			} else if (path.startsWith("/services/data")) {
				rest(ex, path, body);
			} else if (path.equals("/secur/frontdoor.jsp") || path.equals("/apexdebug/traceDownload.apexp")) {
				page(ex, path);
			} else if (path.equals("/")) {
				// the login host's root page: what the program's network check fetches
				send(ex, 200, "text/plain", "org stand-in".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * The web pages: frontdoor.jsp turns an API session id into the session cookie and goes on to
	 * retURL; the debug log download page answers the log's body to that cookie. Without a valid
	 * session a page answers the login page's redirect, as Salesforce does.
	 */
	private void page(HttpExchange ex, String path) throws IOException {
		Map<String, String> params = params(ex);
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		Matcher m = Pattern.compile("(?:^|;\\s*)sid=([^;]+)").matcher(cookie);
		String sid = path.equals("/secur/frontdoor.jsp") ? params.get("sid") : m.find() ? m.group(1) : null;
		if (sid == null || !sessions.containsKey(sid)) {
			send(ex, 200, "text/html; charset=utf-8", ("<script>window.location.href ='" + base(ex) + "?ec=302&startURL="
					+ URLEncoder.encode(path, StandardCharsets.UTF_8) + "';</script>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/secur/frontdoor.jsp")) {
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
			ex.getResponseHeaders().set("Location", base(ex) + params.getOrDefault("retURL", "/"));
			send(ex, 302, "text/html", new byte[0]);
		} else {
			Map<String, Object> log = org.record(params.get("id"));
			String body = log == null ? null : org.logBodies.get(log.get("Id").toString());
			if (body == null)
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** The user of a session; every call counts against the daily API requests. */
	private String session(String sessionId) {
		String user = sessionId == null ? null : sessions.get(sessionId);
		if (user == null)
			throw new SfError("INVALID_SESSION_ID", "Session expired or invalid");
		Map<String, Object> requests = org.limits.get("DailyApiRequests");
		requests.put("Remaining", Math.max(0, ((Number) requests.get("Remaining")).intValue() - 1));
		return user;
	}

	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
	}

	private Map<String, Object> page(List<Map<String, Object>> rows, String id, int from, int batch) {
		int to = Math.min(rows.size(), from + batch);
		String locator = null;
		if (to < rows.size()) {
			id = id != null ? id : org.newId("01g");
			locator = id + "-" + to;
			cursors.put(locator, new Cursor(id, rows, to, batch));
		}
		return Org.map("totalSize", rows.size(), "done", locator == null, "locator", locator, "records", rows.subList(from, to));
	}

	private Map<String, Object> more(String locator) {
		Cursor c = cursors.remove(locator);
		if (c == null)
			throw new SfError("INVALID_QUERY_LOCATOR", "invalid query locator");
		return page(c.rows, c.id, c.next, c.batch);
	}

	/** A query's first page; SELECT COUNT() gives its count and no rows. */
	private Map<String, Object> query(String soql, boolean all, String version, Predicate<Type> visible, int batch) {
		Soql.Result r = new Soql(org, all, version, visible).run(soql);
		Map<String, Object> page = page(r.rows, null, 0, Math.max(200, Math.min(2000, batch)));
		page.put("totalSize", r.totalSize);
		return page;
	}

	private static int batchSize(String options, int fallback) {
		Matcher m = Pattern.compile("batchSize=(\\d+)").matcher(String.valueOf(options));
		return m.find() ? Integer.parseInt(m.group(1)) : fallback;
	}

	// ---- SOAP

	private void soap(HttpExchange ex, String path, byte[] body) throws Exception {
		Element env = Soap.parse(body);
		Element header = Soap.child(env, "Header");
		Element call = Soap.children(Soap.child(env, "Body"), null).get(0);
		String op = call.getLocalName();
		Matcher m = SOAP.matcher(path);
		String version = m.matches() ? m.group(1) : "58.0";
		byte[] response;
		try {
			if (op.equals("login")) {
				response = login(ex, call, version);
			} else {
				String user = session(Soap.text(Soap.child(header, "SessionHeader"), "sessionId"));
				if (path.startsWith("/services/Soap/m/"))
					response = metadata(op, call, user);
				else if (path.startsWith("/services/Soap/T/"))
					response = tooling(op, call, user, version, header);
				else
					response = partner(op, call, user, version, header);
			}
			send(ex, 200, "text/xml; charset=utf-8", response);
		} catch (SfError e) {
			send(ex, 500, "text/xml; charset=utf-8", Soap.fault(e.code, e.getMessage(), op.equals("login")));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/xml; charset=utf-8", Soap.fault("UNKNOWN_EXCEPTION", String.valueOf(e), false));
		}
	}

	private byte[] login(HttpExchange ex, Element call, String version) throws IOException {
		Map<String, Object> user = org.userByName(String.valueOf(Soap.text(call, "username")));
		if (user == null || !Boolean.TRUE.equals(user.get("IsActive"))
				|| !Objects.equals(org.passwords.get(user.get("Username")), Soap.text(call, "password")))
			throw new SfError("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
		String orgId = org.info.get("id").toString(), userId = user.get("Id").toString();
		byte[] secret = new byte[24];
		RANDOM.nextBytes(secret);
		String sessionId = orgId.substring(0, 15) + "!" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
		sessions.put(sessionId, userId);
		user.put("LastLoginDate", Org.now());

		GetUserInfoResult info = new GetUserInfoResult();
		info.setOrganizationId(orgId);
		info.setOrganizationName(org.info.get("name").toString());
		info.setUserId(userId);
		info.setUserName(user.get("Username").toString());
		info.setUserFullName(user.get("Name").toString());
		info.setUserEmail(user.get("Email").toString());
		info.setUserType(user.get("UserType").toString());
		info.setProfileId(user.get("ProfileId").toString());
		info.setUserTimeZone(user.get("TimeZoneSidKey").toString());
		info.setUserLocale(user.get("LocaleSidKey").toString());
		info.setUserLanguage(user.get("LanguageLocaleKey").toString());
		info.setUserUiSkin("Theme3");
		info.setCurrencySymbol("$");
		info.setOrgDefaultCurrencyIsoCode("USD");
		info.setOrgDefaultCurrencyLocale("en_US");
		info.setUserDefaultCurrencyIsoCode("USD");
		info.setOrgAttachmentFileSizeLimit(5242880);
		info.setSessionSecondsValid(7200);
		LoginResult result = new LoginResult();
		String soap = base(ex) + "/services/Soap/";
		result.setServerUrl(soap + "u/" + version + "/" + orgId.substring(0, 15));
		result.setMetadataServerUrl(soap + "m/" + version + "/" + orgId.substring(0, 15));
		result.setSessionId(sessionId);
		result.setUserId(userId);
		result.setUserInfo(info);
		return Soap.envelope(Soap.PARTNER, "login", List.of(result));
	}

	@SuppressWarnings("unchecked")
	private byte[] partner(String op, Element call, String user, String version, Element header) {
		StringBuilder sb = new StringBuilder();
		switch (op) {
		case "query":
		case "queryAll":
		case "queryMore":
			Map<String, Object> page = op.equals("queryMore") ? more(Soap.text(call, "queryLocator"))
					: query(Soap.text(call, "queryString"), op.equals("queryAll"), version, t -> !t.flag("toolingOnly"),
							batchSize("batchSize=" + Soap.text(Soap.child(header, "QueryOptions"), "batchSize"), 500));
			sb.append("<result xsi:type=\"QueryResult\">");
			Soap.queryResult(sb, (String) page.get("locator"), (List<Map<String, Object>>) page.get("records"), (Integer) page.get("totalSize"));
			sb.append("</result>");
			break;
		case "create":
		case "update":
		case "delete":
			dml(sb, op, call, user);
			break;
		case "resetPassword":
			Map<String, Object> target = org.record(Soap.text(call, "userId"));
			if (target == null || !org.typeOf(target.get("Id").toString()).name.equals("User"))
				throw new SfError("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
			byte[] secret = new byte[9];
			RANDOM.nextBytes(secret);
			String password = Base64.getUrlEncoder().encodeToString(secret);
			org.passwords.put(target.get("Username").toString(), password);
			sb.append("<result><password>").append(password).append("</password></result>");
			break;
		case "invalidateSessions":
			for (String id : Soap.texts(call, "sessionIds"))
				sb.append("<result><success>").append(sessions.remove(id) != null).append("</success></result>");
			break;
		default:
			throw new SfError("UNKNOWN_EXCEPTION", op + " is not supported by the stand-in org");
		}
		return Soap.envelope(Soap.PARTNER, op, sb.toString());
	}

	/** create, update and delete of the partner and tooling APIs; each record succeeds or fails alone. */
	private void dml(StringBuilder sb, String op, Element call, String user) {
		if (op.equals("delete")) {
			for (String id : Soap.texts(call, "ids"))
				sb.append(save(() -> {
					org.delete(id, user);
					return id;
				}));
			return;
		}
		for (Element e : Soap.children(call, "sObjects")) {
			String type = Soap.text(e, "type");
			if (type == null)
				type = e.getAttributeNS(Soap.XSI, "type").replaceFirst(".*:", "");
			Map<String, Object> values = new LinkedHashMap<>();
			for (Element field : Soap.children(e, null))
				if (!List.of("type", "Id", "fieldsToNull").contains(field.getLocalName()))
					values.put(field.getLocalName(), Soap.text(e, field.getLocalName()));
			String typeName = type, id = Soap.text(e, "Id");
			sb.append(save(() -> op.equals("create") ? org.create(typeName, values, user).get("Id").toString()
					: org.update(id, values, Soap.texts(e, "fieldsToNull"), user).get("Id").toString()));
		}
	}

	private static String save(Supplier<String> change) {
		try {
			return Soap.saveResult(change.get(), null);
		} catch (SfError e) {
			return Soap.saveResult(null, e);
		}
	}

	private byte[] tooling(String op, Element call, String user, String version, Element header) {
		StringBuilder sb = new StringBuilder();
		switch (op) {
		case "describeGlobal":
			sb.append("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
			org.types.values().stream().filter(t -> t.flag("tooling")).forEach(t -> Soap.element(sb, "sobjects", org.summary(t, version)));
			sb.append("</result>");
			break;
		case "describeSObject":
			Type t = org.type(Soap.text(call, "sObjectType"));
			if (!t.flag("tooling"))
				throw new SfError("INVALID_TYPE", "sObject type '" + t.name + "' is not supported.");
			Soap.element(sb, "result", org.describe(t, version));
			break;
		case "create":
		case "update":
		case "delete":
			dml(sb, op, call, user);
			break;
		case "executeAnonymous":
			executeAnonymous(Soap.text(call, "String"), user, version, Soap.child(header, "DebuggingHeader"));
			Soap.element(sb, "result", Org.map("column", -1, "compileProblem", null, "compiled", true, "exceptionMessage", null,
					"exceptionStackTrace", null, "line", -1, "success", true));
			break;
		default:
			throw new SfError("UNKNOWN_EXCEPTION", op + " is not supported by the stand-in org");
		}
		return Soap.envelope(Soap.TOOLING, op, sb.toString());
	}

	private byte[] metadata(String op, Element call, String user) throws IOException {
		List<XMLizable> results = new ArrayList<>();
		switch (op) {
		case "listMetadata":
			for (Element q : Soap.children(call, "queries"))
				for (Map<String, Object> c : org.components(Soap.text(q, "type")))
					if (Soap.text(q, "folder") == null || c.get("fullName").toString().startsWith(Soap.text(q, "folder") + "/"))
						results.add(properties(c));
			break;
		case "readMetadata":
			ReadResult read = new ReadResult();
			read.setRecords(Soap.texts(call, "fullNames").stream().map(name -> org.component(Soap.text(call, "type"), name))
					.filter(Objects::nonNull).map(org::read).toArray(Metadata[]::new));
			results.add(read);
			break;
		case "retrieve":
			results.add(retrieve(Soap.child(call, "retrieveRequest")));
			break;
		case "deploy":
			results.add(deploy(Base64.getMimeDecoder().decode(Soap.text(call, "ZipFile")),
					"true".equals(Soap.text(Soap.child(call, "DeployOptions"), "checkOnly")), user));
			break;
		case "checkRetrieveStatus":
		case "checkDeployStatus":
			XMLizable job = jobs.get(Soap.text(call, "asyncProcessId"));
			if (job == null)
				throw new SfError("INVALID_ID_FIELD", "Invalid id " + Soap.text(call, "asyncProcessId"));
			results.add(job);
			break;
		case "describeValueType":
			results.add(valueType(Soap.text(call, "type")));
			break;
		// This only echoes the id back as done and cancels nothing, since every deploy has already
		// finished by the time it is posted. A Salesforce org cancels a deploy that is still
		// queued or in progress.
		case "cancelDeploy":
			CancelDeployResult cancel = new CancelDeployResult();
			cancel.setId(Soap.text(call, "String"));
			cancel.setDone(true);
			results.add(cancel);
			break;
		default:
			throw new SfError("UNKNOWN_EXCEPTION", op + " is not supported by the stand-in org");
		}
		return Soap.envelope(Soap.METADATA, op, results);
	}

	/** A metadata type's fields, as force-wsc's class of the type ({namespace}Name) declares them. */
	private static DescribeValueTypeResult valueType(String qualified) {
		Class<?> type;
		try {
			type = Class.forName("com.sforce.soap.metadata." + qualified.replaceFirst("^\\{.*\\}", ""));
		} catch (ClassNotFoundException e) {
			type = null;
		}
		if (type == null || !Metadata.class.isAssignableFrom(type))
			throw new SfError("INVALID_TYPE", "Unknown type: " + qualified);
		List<ValueTypeField> fields = new ArrayList<>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			List<ValueTypeField> declared = new ArrayList<>();
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (f.getName().endsWith("__is_set") || Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
					continue;
				Class<?> t = f.getType().isArray() ? f.getType().getComponentType() : f.getType();
				ValueTypeField field = new ValueTypeField();
				field.setName(f.getName());
				field.setSoapType(t == Calendar.class ? "dateTime" : t.isPrimitive() || t == String.class ? t.getSimpleName().toLowerCase() : t.getSimpleName());
				field.setIsNameField(f.getName().equals("fullName"));
				field.setMinOccurs(f.getName().equals("fullName") ? 1 : 0);
				field.setValueRequired(f.getName().equals("fullName"));
				declared.add(field);
			}
			fields.addAll(0, declared);
		}
		DescribeValueTypeResult result = new DescribeValueTypeResult();
		result.setApiCreatable(true);
		result.setApiDeletable(true);
		result.setApiReadable(true);
		result.setApiUpdatable(true);
		result.setValueTypeFields(fields.toArray(new ValueTypeField[0]));
		return result;
	}

	private FileProperties properties(Map<String, Object> c) {
		Map<String, Object> creator = org.types.get("User").rows.get(0);
		Map<String, Object> modifier = Objects.requireNonNullElse(org.record((String) c.get("lastModifiedById")), creator);
		FileProperties p = new FileProperties();
		p.setType(c.get("type").toString());
		p.setFullName(c.get("fullName").toString());
		p.setFileName(c.get("file").toString());
		p.setId(c.get("id").toString());
		p.setCreatedById(creator.get("Id").toString());
		p.setCreatedByName(creator.get("Name").toString());
		p.setCreatedDate(calendar(creator.get("CreatedDate").toString()));
		p.setLastModifiedById(modifier.get("Id").toString());
		p.setLastModifiedByName(modifier.get("Name").toString());
		p.setLastModifiedDate(calendar((String) c.getOrDefault("lastModifiedDate", creator.get("CreatedDate"))));
		p.setManageableState(ManageableState.unmanaged);
		return p;
	}

	private static Calendar calendar(String datetime) {
		return GregorianCalendar.from(ZonedDateTime.ofInstant(Org.instant(datetime), ZoneOffset.UTC));
	}

	/** Retrieves at once; checkRetrieveStatus answers the result. */
	private AsyncResult retrieve(Element request) throws IOException {
		Map<String, List<String>> members = new LinkedHashMap<>();
		for (Element types : Soap.children(Soap.child(request, "unpackaged"), "types"))
			members.computeIfAbsent(Soap.text(types, "name"), k -> new ArrayList<>()).addAll(Soap.texts(types, "members"));
		Org.Retrieved zip = org.retrieve(members, !"false".equals(Soap.text(request, "singlePackage")));
		List<String> problems = new ArrayList<>(zip.missing);
		if (!Soap.texts(request, "packageNames").isEmpty())
			problems.add("The stand-in org has no packages: " + Soap.texts(request, "packageNames"));
		RetrieveResult result = new RetrieveResult();
		result.setId(org.newId("09S"));
		result.setDone(true);
		result.setStatus(RetrieveStatus.Succeeded);
		result.setSuccess(true);
		result.setZipFile(zip.zip);
		result.setFileProperties(zip.found.stream().map(this::properties).toArray(FileProperties[]::new));
		result.setMessages(problems.stream().map(text -> {
			RetrieveMessage message = new RetrieveMessage();
			message.setFileName("package.xml");
			message.setProblem(text);
			return message;
		}).toArray(RetrieveMessage[]::new));
		jobs.put(result.getId(), result);
		return async(result.getId());
	}

	/** Deploys at once; checkDeployStatus answers the result. */
	private AsyncResult deploy(byte[] zip, boolean checkOnly, String user) throws IOException {
		List<Map<String, Object>> outcome = org.deploy(zip, checkOnly, user);
		String now = Org.now();
		List<DeployMessage> successes = new ArrayList<>(), failures = new ArrayList<>();
		for (Map<String, Object> o : outcome) {
			DeployMessage m = new DeployMessage();
			m.setComponentType(o.get("type").toString());
			m.setFullName(o.get("fullName").toString());
			m.setFileName(o.get("file").toString());
			m.setCreated(Boolean.TRUE.equals(o.get("created")));
			m.setDeleted(Boolean.TRUE.equals(o.get("deleted")));
			m.setChanged(!o.containsKey("problem"));
			m.setSuccess(!o.containsKey("problem"));
			m.setCreatedDate(calendar(now));
			if (o.containsKey("problem")) {
				m.setProblem(o.get("problem").toString());
				m.setProblemType(DeployProblemType.Error);
				failures.add(m);
			} else {
				successes.add(m);
			}
		}
		DeployDetails details = new DeployDetails();
		details.setComponentSuccesses(successes.toArray(new DeployMessage[0]));
		details.setComponentFailures(failures.toArray(new DeployMessage[0]));
		// No Apex tests are ever run here, whatever test level the DeployOptions ask for. The test
		// result is therefore always empty, unlike an org that runs the requested tests.
		details.setRunTestResult(new RunTestsResult());
		DeployResult result = new DeployResult();
		result.setId(org.newId("0Af"));
		result.setDone(true);
		result.setSuccess(failures.isEmpty());
		result.setStatus(failures.isEmpty() ? DeployStatus.Succeeded : DeployStatus.Failed);
		result.setCheckOnly(checkOnly);
		result.setCreatedBy(user);
		result.setCreatedByName(org.record(user).get("Name").toString());
		Calendar at = calendar(now);
		result.setCreatedDate(at);
		result.setStartDate(at);
		result.setCompletedDate(at);
		result.setLastModifiedDate(at);
		result.setNumberComponentsTotal(outcome.size());
		result.setNumberComponentsDeployed(failures.isEmpty() ? successes.size() : 0);
		result.setNumberComponentErrors(failures.size());
		// This is set to true whatever the DeployOptions say, whereas an org honours the
		// rollbackOnError option. It matches the count above, where no component is reported as
		// deployed when any component fails.
		result.setRollbackOnError(true);
		result.setDetails(details);
		jobs.put(result.getId(), result);
		return async(result.getId());
	}

	private static AsyncResult async(String id) {
		AsyncResult async = new AsyncResult();
		async.setId(id);
		async.setDone(true);
		async.setState(AsyncRequestState.Completed);
		return async;
	}

	// ---- REST, relative to /services/data/vNN.N; /tooling/... is the tooling API

	private void rest(HttpExchange ex, String path, byte[] body) throws IOException {
		Matcher m = REST.matcher(path);
		if (!m.matches()) {
			send(ex, 200, "application/json", Org.JSON.writeValueAsBytes(List.of(Org.map("label", "Stand-in", "url",
					"/services/data/v58.0", "version", "58.0"))));
			return;
		}
		String version = m.group(1), rest = m.group(2) == null ? "/" : m.group(2);
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		Map<String, String> params = params(ex);
		try {
			String user = session(auth.replaceFirst("^(Bearer|OAuth) ", ""));
			boolean tooling = rest.startsWith("/tooling/");
			Object result = route(ex, tooling ? rest.substring(8) : rest, params, body, user, version, tooling);
			if (result instanceof String)
				send(ex, 200, "text/plain; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
			else if (result == null)
				send(ex, 204, "application/json", new byte[0]);
			else
				send(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, "application/json", Org.JSON.writeValueAsBytes(result));
		} catch (SfError e) {
			int status = e.code.equals("NOT_FOUND") ? 404 : e.code.equals("INVALID_SESSION_ID") ? 401 : 400;
			send(ex, status, "application/json", Org.JSON.writeValueAsBytes(List.of(Org.map("message", e.getMessage(), "errorCode", e.code))));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json", Org.JSON.writeValueAsBytes(List.of(Org.map("message", String.valueOf(e), "errorCode", "UNKNOWN_EXCEPTION"))));
		}
	}

	@SuppressWarnings("unchecked")
	private Object route(HttpExchange ex, String rest, Map<String, String> params, byte[] body, String user, String version,
			boolean tooling) throws IOException {
		String[] seg = rest.replaceAll("^/+|/+$", "").split("/");
		String method = ex.getRequestMethod();
		String prefix = "/services/data/v" + version + (tooling ? "/tooling" : "");
		Predicate<Type> visible = t -> tooling ? t.flag("tooling") : !t.flag("toolingOnly");
		switch (seg[0]) {
		case "":
			return Org.map("sobjects", prefix + "/sobjects", "query", prefix + "/query", "queryAll", prefix + "/queryAll",
					"limits", prefix + "/limits", "recent", prefix + "/recent", "tooling", prefix + "/tooling");
		case "query":
		case "queryAll":
			if (params.containsKey("explain"))
				return explain(params.get("explain"), version, visible);
			Map<String, Object> page = seg.length > 1 ? more(seg[1])
					: query(params.get("q"), seg[0].equals("queryAll"), version, visible,
							batchSize(ex.getRequestHeaders().getFirst("Sforce-Query-Options"), 2000));
			Object locator = page.remove("locator");
			if (locator != null)
				page.put("nextRecordsUrl", prefix + "/" + seg[0] + "/" + locator);
			return page;
		case "search":
			return Org.map("searchRecords", search(String.valueOf(params.get("q")), version, visible));
		case "async-queries":
			if (seg.length == 1 && method.equals("POST"))
				return asyncQuery(Org.JSON.readValue(body, Map.class), user, version);
			if (seg.length == 1)
				return Org.map("asyncQueries", new ArrayList<>(asyncQueries.values()));
			Map<String, Object> job = asyncQueries.get(seg[1]);
			if (job == null)
				break;
			// jobs finish when posted: a cancel finds nothing running
			return method.equals("DELETE") ? null : job;
		case "executeAnonymous":
			if (!tooling)
				break;
			executeAnonymous(params.get("anonymousBody"), user, version, null);
			return Org.map("line", -1, "column", -1, "compiled", true, "success", true, "compileProblem", null,
					"exceptionStackTrace", null, "exceptionMessage", null);
		case "limits":
			if (seg.length == 1)
				return org.limits;
			List<String> names = params.containsKey("sObjects") ? List.of(params.get("sObjects").split(","))
					: org.types.values().stream().filter(visible).map(t -> t.name).collect(Collectors.toList());
			return Org.map("sObjects", names.stream().map(org::type).map(t -> Org.map("count",
					t.rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))).count(), "name", t.name))
					.collect(Collectors.toList()));
		// The records are chosen from all non-deleted rows of non-tooling types that have a Name
		// field, newest LastModifiedDate first. This differs from Salesforce, whose recent
		// resource lists the items the user has recently viewed.
		case "recent":
			return org.types.values().stream().filter(t -> !t.flag("tooling") && t.byName.containsKey("Name"))
					.flatMap(t -> t.rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))).map(r -> Map.entry(t.name, r)))
					.sorted((a, b) -> b.getValue().get("LastModifiedDate").toString().compareTo(a.getValue().get("LastModifiedDate").toString()))
					.limit(Integer.parseInt(params.getOrDefault("limit", "200")))
					.map(e -> Org.map("attributes", Org.map("type", e.getKey(), "url", prefix + "/sobjects/" + e.getKey() + "/" + e.getValue().get("Id")),
							"Id", e.getValue().get("Id"), "Name", e.getValue().get("Name")))
					.collect(Collectors.toList());
		case "sobjects":
			if (seg.length == 1)
				return Org.map("encoding", "UTF-8", "maxBatchSize", 200, "sobjects",
						org.types.values().stream().filter(visible).map(t -> org.summary(t, version)).collect(Collectors.toList()));
			Type t = org.types.get(seg[1]);
			if (t == null || !visible.test(t))
				throw new SfError("NOT_FOUND", "The requested resource does not exist");
			return sobject(t, seg, method, params, body, user, version, prefix);
		default:
			break;
		}
		throw new SfError("NOT_FOUND", "The requested resource does not exist");
	}

	@SuppressWarnings("unchecked")
	private Object sobject(Type t, String[] seg, String method, Map<String, String> params, byte[] body, String user, String version,
			String prefix) throws IOException {
		if (seg.length == 2 && method.equals("POST")) {
			Map<String, Object> created = org.create(t.name, Org.JSON.readValue(body, Map.class), user);
			return Org.map("id", created.get("Id"), "success", true, "errors", List.of());
		}
		if (seg.length == 2)
			return Org.map("objectDescribe", org.summary(t, version), "recentItems", List.of());
		if (seg[2].equals("describe"))
			return org.describe(t, version);
		List<Map<String, Object>> views = (List<Map<String, Object>>) t.def.getOrDefault("listViews", List.of());
		if (seg[2].equals("listviews") && seg.length == 3) {
			String base = prefix + "/sobjects/" + t.name + "/listviews/";
			return Org.map("done", true, "nextRecordsUrl", null, "size", views.size(), "listviews", views.stream()
					.map(v -> Org.map("id", v.get("id"), "developerName", v.get("developerName"), "label", v.get("label"),
							"sobjectType", t.name, "soqlCompatible", true, "url", base + v.get("id"),
							"describeUrl", base + v.get("id") + "/describe", "resultsUrl", base + v.get("id") + "/results"))
					.collect(Collectors.toList()));
		}
		if (seg[2].equals("listviews")) {
			Map<String, Object> view = views.stream().filter(v -> v.get("id").toString().startsWith(seg[3])).findFirst()
					.orElseThrow(() -> new SfError("NOT_FOUND", "The requested resource does not exist"));
			// columns and orderBy are always empty and whereCondition is null, whereas an org
			// describes the list view's real columns and sort order. Only the id and the stored
			// query come from the data file.
			return Org.map("id", view.get("id"), "sobjectType", t.name, "query", view.get("query"), "columns", List.of(),
					"orderBy", List.of(), "whereCondition", null);
		}
		Map<String, Object> record = org.record(seg[2]);
		if (record == null || !org.typeOf(seg[2]).name.equals(t.name))
			throw new SfError("NOT_FOUND", "The requested resource does not exist");
		if (seg.length > 3 && t.name.equals("ApexLog") && seg[3].equals("Body"))
			return org.logBodies.getOrDefault(record.get("Id").toString(), "");
		switch (method) {
		case "PATCH":
			org.update(seg[2], Org.JSON.readValue(body, Map.class), null, user);
			return null;
		case "DELETE":
			org.delete(seg[2], user);
			return null;
		default:
			List<String> fields = params.containsKey("fields") ? List.of(params.get("fields").split(","))
					: t.fields.stream().map(f -> f.name).collect(Collectors.toList());
			Map<String, Object> out = Org.map("attributes", Org.map("type", t.name, "url", prefix + "/sobjects/" + t.name + "/" + record.get("Id")));
			for (String name : fields) {
				Org.Field f = t.byName.get(name.trim());
				if (f == null)
					throw new SfError("INVALID_FIELD", "No such column '" + name + "' on entity '" + t.name + "'.");
				out.put(f.name, record.get(f.name));
			}
			return out;
		}
	}

	/**
	 * SOSL: FIND {term} [IN ALL|NAME|EMAIL|PHONE FIELDS] [RETURNING Object[(fields [WHERE ...] [ORDER BY ...]
	 * [LIMIT n])], ...] [LIMIT n]. A record matches when each word of the term (or the quoted phrase;
	 * * and ? wildcards) is a word of one of its searched fields; the returned fields are queried by id. A term of
	 * fewer than two characters is refused, as an org refuses it.
	 */
	private List<Map<String, Object>> search(String sosl, String version, Predicate<Type> visible) {
		Matcher m = SOSL.matcher(sosl);
		if (!m.matches())
			throw new SfError("MALFORMED_SEARCH", "No search term found. The search term must be enclosed in braces.");
		String term = m.group(1).trim().replaceAll("\\\\(.)", "$1"), scope = m.group(2) == null ? "all" : m.group(2).toLowerCase();
		if (term.replaceAll("[\\s\"*?]", "").length() < 2)
			throw new SfError("MALFORMED_SEARCH", "search term must be longer than one character: " + term);
		List<Pattern> words = new ArrayList<>();
		for (String w : term.matches("\"[^\"]*\"") ? List.of(term.substring(1, term.length() - 1)) : List.of(term.split("\\s+")))
			if (!w.isBlank() && !w.matches("(?i)AND|OR"))
				words.add(Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(w.trim()).replace("*", "\\E\\w*\\Q").replace("?", "\\E\\w\\Q")
						.replaceAll("\\s+", "\\\\E\\\\s+\\\\Q") + "(?!\\w)"));
		List<String[]> clauses = new ArrayList<>();
		if (m.group(3) == null)
			org.types.values().stream().filter(visible).filter(t -> !t.flag("tooling")).forEach(t -> clauses.add(new String[] { t.name, "" }));
		for (String clause : m.group(3) == null ? List.<String>of() : topLevel(m.group(3))) {
			Matcher c = Pattern.compile("(?s)\\s*(\\w+)\\s*(?:\\((.*)\\))?\\s*").matcher(clause);
			if (!c.matches())
				throw new SfError("MALFORMED_SEARCH", "unexpected token: " + clause.trim());
			clauses.add(new String[] { c.group(1), c.group(2) == null ? "" : c.group(2) });
		}
		int limit = m.group(4) == null ? 2000 : Integer.parseInt(m.group(4));
		List<Map<String, Object>> found = new ArrayList<>();
		for (String[] clause : clauses) {
			Type t = org.type(clause[0]);
			List<String> ids = t.rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted")) && words.stream().allMatch(w -> t.fields
					.stream().filter(f -> searched(f, scope)).anyMatch(f -> r.get(f.name) != null && w.matcher(r.get(f.name).toString()).find())))
					.map(r -> "'" + r.get("Id") + "'").collect(Collectors.toList());
			Matcher q = Pattern.compile("(?is)(.*?)(?:\\s+where\\s+(.*?))?((?:\\s+order\\s+by\\s+.*?)?(?:\\s+limit\\s+\\d+)?(?:\\s+offset\\s+\\d+)?)")
					.matcher(clause[1].trim());
			if (ids.isEmpty() || !q.matches())
				continue;
			found.addAll(new Soql(org, false, version, visible).run("SELECT " + (q.group(1).isBlank() ? "Id" : q.group(1)) + " FROM " + t.name
					+ " WHERE Id IN (" + String.join(",", ids) + ")" + (q.group(2) == null ? "" : " AND (" + q.group(2) + ")") + q.group(3)).rows);
		}
		return found.subList(0, Math.min(limit, found.size()));
	}

	private static boolean searched(Org.Field f, String scope) {
		switch (scope) {
		case "name":
			return f.flag("nameField");
		case "email":
		case "phone":
			return f.type.equals(scope);
		default:
			return List.of("string", "textarea", "email", "phone", "url").contains(f.type);
		}
	}

	/** The parts of a list split at its commas outside parentheses. */
	private static List<String> topLevel(String list) {
		List<String> parts = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				parts.add(list.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(list.substring(start));
		return parts;
	}

	/** A query's plan: a table scan of its object, the rows it selects counted by running it. */
	private Map<String, Object> explain(String soql, String version, Predicate<Type> visible) {
		int selected = new Soql(org, false, version, visible).run(soql).totalSize;
		String outer = soql;
		while (!outer.equals(outer = outer.replaceAll("\\([^()]*\\)", "")))
			;
		Matcher from = Pattern.compile("(?i)\\bfrom\\s+(\\w+)").matcher(outer);
		Type t = org.type(from.find() ? from.group(1) : "");
		long all = t.rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))).count();
		return Org.map("plans", List.of(Org.map("cardinality", selected, "fields", List.of(), "leadingOperationType", "TableScan", "notes",
				List.of(), "relativeCost", all == 0 ? 0.0 : (double) selected / all, "sobjectCardinality", all, "sobjectType", t.name)),
				"sourceQuery", soql);
	}

	/**
	 * Runs an async query at once: each row goes into the target object, its fields by targetFieldMap
	 * (query field to target field) and targetValueMap (value, or $JOB_ID, to target field); an upsert
	 * updates the row of the same targetExternalIdField value.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> asyncQuery(Map<String, Object> request, String user, String version) {
		String id = org.newId("08P");
		Map<String, Object> job = new LinkedHashMap<>(request);
		job.put("jobId", id);
		job.put("status", "Complete");
		job.put("message", "");
		try {
			Type target = org.type(String.valueOf(request.get("targetObject")));
			String key = (String) request.get("targetExternalIdField");
			boolean upsert = "upsert".equalsIgnoreCase((String) request.get("operation")) && key != null;
			for (Map<String, Object> row : new Soql(org, false, version, t -> !t.flag("toolingOnly")).run((String) request.get("query")).rows) {
				Map<String, Object> values = new LinkedHashMap<>();
				((Map<String, String>) request.getOrDefault("targetFieldMap", Map.of())).forEach((from, to) -> values.put(to, read(row, from)));
				((Map<String, String>) request.getOrDefault("targetValueMap", Map.of())).forEach((value, to) -> values.put(to, value.equals("$JOB_ID") ? id : value));
				Map<String, Object> same = !upsert ? null : target.rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))
						&& values.get(key) != null && String.valueOf(values.get(key)).equals(String.valueOf(r.get(key)))).findFirst().orElse(null);
				if (same != null)
					org.update(same.get("Id").toString(), values, null, user);
				else
					org.create(target.name, values, user);
			}
		} catch (SfError e) {
			job.put("status", "Failed");
			job.put("message", e.code + ": " + e.getMessage());
		}
		asyncQueries.put(id, job);
		return job;
	}

	/** A value of a query row by its field path (Account.Name), names in any case. */
	@SuppressWarnings("unchecked")
	private static Object read(Map<String, Object> row, String path) {
		Object v = row;
		for (String name : path.split("\\."))
			v = !(v instanceof Map) ? null : ((Map<String, Object>) v).entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
					.map(Map.Entry::getValue).findFirst().orElse(null);
		return v;
	}

	/**
	 * Leaves the debug log a run of the code would write: its System.debug lines, Apex not being run.
	 * Its header names the levels of the call's DebuggingHeader, without one the org's defaults.
	 */
	private void executeAnonymous(String code, String user, String version, Element debugging) {
		String levels = debugging == null ? "APEX_CODE,DEBUG;APEX_PROFILING,INFO;CALLOUT,INFO;DB,INFO;SYSTEM,DEBUG;VALIDATION,INFO;VISUALFORCE,INFO;WORKFLOW,INFO"
				: Soap.children(debugging, "categories").stream()
						.map(c -> (Soap.text(c, "category") + "," + Soap.text(c, "level")).toUpperCase()).collect(Collectors.joining(";"));
		StringBuilder log = new StringBuilder(version + " " + levels + "\n");
		long start = System.nanoTime();
		String time = LocalTime.now(ZoneOffset.UTC).withNano(0).toString();
		Map<String, Object> u = org.record(user);
		List<String> lines = new ArrayList<>(List.of("USER_INFO|[EXTERNAL]|" + user + "|" + u.get("Username") + "|(GMT+00:00) "
				+ u.get("TimeZoneSidKey") + "|GMT+00:00", "EXECUTION_STARTED", "CODE_UNIT_STARTED|[EXTERNAL]|execute_anonymous_apex"));
		Matcher m = DEBUG.matcher(code == null ? "" : code);
		while (m.find()) {
			List<String> args = arguments(code, m.end());
			String level = args.size() > 1 ? args.get(0).replaceFirst("(?i).*LoggingLevel\\.", "").toUpperCase() : "DEBUG";
			String message = args.get(args.size() - 1);
			if (message.matches("'([^'\\\\]|\\\\.)*'"))
				message = message.substring(1, message.length() - 1).replaceAll("\\\\(.)", "$1");
			int line = code.substring(0, m.start()).split("\n", -1).length;
			lines.add("USER_DEBUG|[" + line + "]|" + level + "|" + message);
		}
		lines.add("CODE_UNIT_FINISHED|execute_anonymous_apex");
		lines.add("EXECUTION_FINISHED");
		for (String line : lines)
			log.append(time).append(".0 (").append(System.nanoTime() - start).append(")|").append(line).append('\n');
		String now = Org.now();
		Map<String, Object> values = Org.map("LogUserId", user, "Operation", "/services/data/v" + version + "/tooling/executeAnonymous",
				"Request", "Api", "Status", "Success", "Application", "Unknown", "Location", "Monitoring", "StartTime", now,
				"LogLength", log.length(), "DurationMilliseconds", (System.nanoTime() - start) / 1_000_000);
		org.logBodies.put(org.create("ApexLog", values, user).get("Id").toString(), log.toString());
	}

	/** The arguments of the call whose '(' ends before from, split at top-level commas. */
	private static List<String> arguments(String code, int from) {
		List<String> args = new ArrayList<>();
		int depth = 0, start = from;
		boolean quoted = false;
		for (int i = from; i < code.length(); i++) {
			char c = code.charAt(i);
			if (quoted) {
				if (c == '\\')
					i++;
				else if (c == '\'')
					quoted = false;
			} else if (c == '\'') {
				quoted = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ',' && depth == 0 || c == ')' && depth == 0) {
				args.add(code.substring(start, i).trim());
				start = i + 1;
				if (c == ')')
					break;
			} else if (c == ')') {
				depth--;
			}
		}
		return args.isEmpty() ? List.of("") : args;
	}
}
