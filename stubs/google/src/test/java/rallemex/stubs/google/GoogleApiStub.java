// GoogleApiStub: a local replacement of the Google services reached by the 005_googleapi data sources, for tests.
// One loopback port: gRPC calls (HTTP/2 without TLS) go on to GoogleStubGrpc, the others to a com.sun.net.httpserver
// server that serves, from the rows of a data file (see GoogleStubData):
//  - the OAuth token endpoint for service-account keys made by the test (JWT bearer grant, RS256 checked against
//    the public key the test registers);
//  - BigQuery v2: jobs.insert of a standard SQL query run by the H2 database of GoogleStubData (dry run too),
//    jobs.get, jobs.getQueryResults, datasets.list/get, tables.list/get and tabledata.list;
//  - Drive v3: files.get, files.list by name and MIME type, files.get of a CSV file's content, and files.export of a
//    spreadsheet as .xlsx (built with POI);
//  - Cloud Storage v1: buckets.get, objects.list, objects.get (and its content, as CSV);
//  - Analytics v3: management.accounts.list, management.profiles.list, data.ga.get (sums of the metrics by dimensions);
//  - Search Console v1: searchanalytics.query (clicks, impressions, CTR and position by dimensions).
// Every API call must carry a bearer token issued by the token endpoint, or a JWT signed by a registered service
// account (as the Google clients send on gRPC). See stubs/google/README.md.
package rallemex.stubs.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GoogleApiStub implements AutoCloseable {
	static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	static final String SHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
	static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	static final String CSV_MIME_TYPE = "text/csv";
	/// a term "name = '…'" or "mimeType = '…'" of a Drive files.list query
	private static final Pattern DRIVE_TERM = Pattern.compile("(name|mimeType)\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'");
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();
	/// the audiences that Google's token endpoint accepts (the client libraries sign them whatever the token_uri)
	private static final Set<String> GOOGLE_TOKEN_AUDIENCES = Set.of("https://oauth2.googleapis.com/token", "https://www.googleapis.com/oauth2/v4/token",
			"https://accounts.google.com/o/oauth2/token");

	private final GoogleStubData data;
	private final ServerSocket front;
	private final HttpServer server;
	private final GoogleStubGrpc grpc;
	private final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/// job id -> job resource
	private final Map<String, JsonObject> jobs = new ConcurrentHashMap<>();
	/// "project.dataset.table" of the anonymous result tables -> result rows
	private final Map<String, GoogleStubData.Table> results = new ConcurrentHashMap<>();

	private GoogleApiStub(GoogleStubData data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		grpc = new GoogleStubGrpc(data, this::authorized);
		front = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread.startVirtualThread(this::accept);
	}

	public static GoogleApiStub start(Path dataFile) throws IOException {
		return new GoogleApiStub(GoogleStubData.read(dataFile));
	}

	/// root URL of the REST APIs, e.g. http://127.0.0.1:40123/
	public String getRootUrl() {
		return "http://127.0.0.1:" + front.getLocalPort() + "/";
	}

	/// token_uri to put in the service-account key files
	public String getTokenUri() {
		return getRootUrl() + "token";
	}

	public void addServiceAccount(String clientEmail, PublicKey publicKey) {
		accounts.put(clientEmail, publicKey);
	}

	@Override
	public void close() throws IOException, SQLException {
		front.close();
		server.stop(0);
		grpc.close();
		data.close();
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				final Socket client = front.accept();
				Thread.startVirtualThread(() -> forward(client));
			} catch (IOException closed) {
				return;
			}
		}
	}

	/// HTTP/2 without TLS (gRPC) starts with "PRI * HTTP/2.0": such a connection goes on to the gRPC server, the
	/// others to the HTTP server.
	private void forward(Socket client) {
		try (client) {
			final InputStream in = client.getInputStream();
			final byte[] start = in.readNBytes(3);
			final int port = Arrays.equals(start, "PRI".getBytes(StandardCharsets.US_ASCII)) ? grpc.getPort() : server.getAddress().getPort();
			try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
				target.getOutputStream().write(start);
				final InputStream answers = target.getInputStream();
				final Thread back = Thread.startVirtualThread(() -> pipe(answers, client));
				pipe(in, target);
				back.join();
			}
		} catch (IOException | InterruptedException ex) {
			// the connection is over
		}
	}

	private static void pipe(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ex) {
			// the connection is over
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// media downloads go to the same calls under /download (e.g. /download/drive/v3/files/{id}/export)
			final String path = exchange.getRequestURI().getRawPath().replaceFirst("^/download/", "/");
			final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			try {
				if (path.equals("/token")) {
					token(exchange);
					return;
				}
				if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
					throw new ApiError(401, "UNAUTHENTICATED", "authError", "Request is missing a valid OAuth 2 access token.");
				}
				if (path.startsWith("/bigquery/v2/projects/")) {
					bigQuery(exchange, path.substring("/bigquery/v2/projects/".length()).split("/"), query);
				} else if (path.startsWith("/drive/v3/files")) {
					drive(exchange, path.substring("/drive/v3/files".length()), query);
				} else if (path.startsWith("/storage/v1/b/")) {
					storage(exchange, path.substring("/storage/v1/b/".length()).split("/"), query);
				} else if (path.startsWith("/analytics/v3/")) {
					analytics(exchange, path.substring("/analytics/v3/".length()), query, exchange.getRequestURI().getRawQuery());
				} else if (path.startsWith("/webmasters/v3/sites/") && path.endsWith("/searchAnalytics/query")) {
					searchAnalytics(exchange, URLDecoder.decode(path.substring("/webmasters/v3/sites/".length(), path.length() - "/searchAnalytics/query".length()),
							StandardCharsets.UTF_8));
				} else {
					throw new ApiError(404, "NOT_FOUND", "notFound", "No such API: " + path);
				}
			} catch (ApiError error) {
				if (path.equals("/token")) {
					// OAuth 2 error form (RFC 6749, 5.2)
					final JsonObject body = new JsonObject();
					body.addProperty("error", error.reason);
					body.addProperty("error_description", error.getMessage());
					send(exchange, error.code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
					return;
				}
				final JsonObject item = new JsonObject();
				item.addProperty("reason", error.reason);
				item.addProperty("message", error.getMessage());
				final JsonArray errors = new JsonArray();
				errors.add(item);
				final JsonObject body = new JsonObject();
				body.addProperty("code", error.code);
				body.addProperty("message", error.getMessage());
				body.add("errors", errors);
				body.addProperty("status", error.status);
				final JsonObject root = new JsonObject();
				root.add("error", body);
				send(exchange, error.code, "application/json; charset=UTF-8", GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		final Map<String, String> form = parseForm(new String(body(exchange), StandardCharsets.UTF_8));
		if (!JWT_BEARER.equals(form.get("grant_type"))) {
			throw new ApiError(400, "unsupported_grant_type", "unsupported_grant_type", "grant_type " + form.get("grant_type"));
		}
		final JsonObject claims = verify(String.valueOf(form.get("assertion")));
		final long now = System.currentTimeMillis() / 1000;
		final String audience = claims.has("aud") ? claims.get("aud").getAsString() : "";
		if (!getTokenUri().equals(audience) && !GOOGLE_TOKEN_AUDIENCES.contains(audience)) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", "Invalid JWT: audience " + audience);
		}
		if (claims.get("exp").getAsLong() < now) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe.");
		}
		final String token = "stub-" + UUID.randomUUID();
		// Tokens issued here stay valid for the life of the stub whatever expires_in says, whereas
		// Google's access tokens stop working once they expire.
		tokens.add(token);
		final JsonObject answer = new JsonObject();
		answer.addProperty("access_token", token);
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("expires_in", 3600);
		sendJson(exchange, answer);
	}

	/// Whether the Authorization header carries a token of the token endpoint, or a JWT that a registered service
	/// account signed and that has not expired.
	boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return false;
		}
		final String token = authorization.substring("Bearer ".length());
		try {
			return tokens.contains(token) || verify(token).get("exp").getAsLong() >= System.currentTimeMillis() / 1000;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/// The claims of a JWT that a registered service account signed (RS256), with an expiry.
	private JsonObject verify(String assertion) {
		final String[] jwt = assertion.split("\\.");
		if (jwt.length != 3) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", "malformed assertion");
		}
		final Base64.Decoder decoder = Base64.getUrlDecoder();
		final JsonObject header = JsonParser.parseString(new String(decoder.decode(jwt[0]), StandardCharsets.UTF_8)).getAsJsonObject();
		final JsonObject claims = JsonParser.parseString(new String(decoder.decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		final PublicKey key = claims.has("iss") ? accounts.get(claims.get("iss").getAsString()) : null;
		if (key == null || !"RS256".equals(header.get("alg").getAsString())) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", "Invalid JWT: unknown issuer or algorithm");
		}
		try {
			final Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
			if (!signature.verify(decoder.decode(jwt[2]))) {
				throw new ApiError(400, "invalid_grant", "invalid_grant", "Invalid JWT Signature.");
			}
		} catch (GeneralSecurityException ex) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", ex.getMessage());
		}
		if (!claims.has("exp")) {
			throw new ApiError(400, "invalid_grant", "invalid_grant", "Invalid JWT: no expiry");
		}
		return claims;
	}

	private void bigQuery(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
		final String project = path[0];
		final String method = exchange.getRequestMethod();
		if (path.length == 2 && path[1].equals("jobs") && method.equals("POST")) {
			sendJson(exchange, insertJob(project, JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject()));
		} else if (path.length == 3 && path[1].equals("jobs")) {
			sendJson(exchange, job(path[2]));
		} else if (path.length == 3 && path[1].equals("queries")) {
			final JsonObject job = job(path[2]);
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "bigquery#getQueryResultsResponse");
			answer.add("jobReference", job.get("jobReference"));
			answer.addProperty("jobComplete", true);
			final JsonObject destination = job.getAsJsonObject("configuration").getAsJsonObject("query").getAsJsonObject("destinationTable");
			page(answer, results.get(tableKey(destination)), query);
			sendJson(exchange, answer);
		} else if (path.length == 2 && path[1].equals("datasets")) {
			final JsonArray datasets = new JsonArray();
			for (String dataset : datasets(project)) {
				final JsonObject item = new JsonObject();
				item.addProperty("kind", "bigquery#dataset");
				item.addProperty("id", project + ":" + dataset);
				item.add("datasetReference", datasetReference(project, dataset));
				datasets.add(item);
			}
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "bigquery#datasetList");
			answer.add("datasets", datasets);
			sendJson(exchange, answer);
		} else if (path.length == 3 && path[1].equals("datasets")) {
			if (!datasets(project).contains(path[2])) {
				throw new ApiError(404, "NOT_FOUND", "notFound", "Not found: Dataset " + project + ":" + path[2]);
			}
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "bigquery#dataset");
			answer.addProperty("id", project + ":" + path[2]);
			answer.add("datasetReference", datasetReference(project, path[2]));
			sendJson(exchange, answer);
		} else if (path.length == 4 && path[1].equals("datasets") && path[3].equals("tables")) {
			final JsonArray tables = new JsonArray();
			final String prefix = project + "." + path[2] + ".";
			// All the tables come back in one answer with no page token, while BigQuery pages
			// tables.list.
			for (String key : data.bigQueryTables.keySet()) {
				if (key.startsWith(prefix)) {
					final JsonObject item = new JsonObject();
					item.addProperty("kind", "bigquery#table");
					item.addProperty("id", project + ":" + path[2] + "." + key.substring(prefix.length()));
					item.add("tableReference", tableReference(project, path[2], key.substring(prefix.length())));
					item.addProperty("type", "TABLE");
					tables.add(item);
				}
			}
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "bigquery#tableList");
			answer.add("tables", tables);
			answer.addProperty("totalItems", tables.size());
			sendJson(exchange, answer);
		} else if (path.length >= 5 && path[1].equals("datasets") && path[3].equals("tables")) {
			final String key = project + "." + path[2] + "." + path[4];
			final GoogleStubData.Table table = data.bigQueryTables.containsKey(key) ? data.bigQueryTables.get(key) : results.get(key);
			if (table == null) {
				throw new ApiError(404, "NOT_FOUND", "notFound", "Not found: Table " + project + ":" + path[2] + "." + path[4]);
			}
			final JsonObject answer = new JsonObject();
			if (path.length == 5) {
				answer.addProperty("kind", "bigquery#table");
				answer.addProperty("id", project + ":" + path[2] + "." + path[4]);
				answer.add("tableReference", tableReference(project, path[2], path[4]));
				answer.addProperty("type", "TABLE");
				answer.add("schema", schema(table));
				answer.addProperty("numRows", String.valueOf(table.rows.size()));
			} else {
				answer.addProperty("kind", "bigquery#tableDataList");
				page(answer, table, query);
				answer.remove("schema");
			}
			sendJson(exchange, answer);
		} else {
			throw new ApiError(404, "NOT_FOUND", "notFound", "Unsupported BigQuery call: " + method + " " + String.join("/", path));
		}
	}

	private JsonObject job(String jobId) {
		final JsonObject job = jobs.get(jobId);
		if (job == null) {
			throw new ApiError(404, "NOT_FOUND", "notFound", "Not found: Job " + jobId);
		}
		return job;
	}

	/// Runs the query of the job (standard SQL) on the data file's tables; the result goes to an anonymous table.
	private JsonObject insertJob(String project, JsonObject job) {
		final JsonObject configuration = job.getAsJsonObject("configuration");
		final JsonObject queryConf = configuration.getAsJsonObject("query");
		final String sql = queryConf.get("query").getAsString();
		if (queryConf.has("useLegacySql") && queryConf.get("useLegacySql").getAsBoolean()) {
			// Legacy SQL gives an error in this stub, unlike BigQuery, which runs legacy SQL
			// queries.
			throw new ApiError(400, "INVALID_ARGUMENT", "invalidQuery", "Legacy SQL is not served by the replacement: " + sql);
		}
		final GoogleStubData.Table result;
		try {
			// A dry run still runs the query here, while BigQuery only validates a dry run and
			// does not execute it.
			result = data.query(sql, queryConf.has("defaultDataset") ? queryConf.getAsJsonObject("defaultDataset").get("datasetId").getAsString() : null);
		} catch (SQLException ex) {
			throw new ApiError(400, "INVALID_ARGUMENT", "invalidQuery", ex.getMessage());
		}

		if (!job.has("jobReference")) {
			job.add("jobReference", new JsonObject());
		}
		final JsonObject reference = job.getAsJsonObject("jobReference");
		if (!reference.has("jobId")) {
			reference.addProperty("jobId", "job_" + UUID.randomUUID().toString().replace("-", ""));
		}
		reference.addProperty("projectId", project);
		// The location is always US in this stub, whereas BigQuery gives the location where the
		// job ran.
		reference.addProperty("location", "US");
		final String jobId = reference.get("jobId").getAsString();
		final boolean dryRun = configuration.has("dryRun") && configuration.get("dryRun").getAsBoolean();
		if (!dryRun) {
			final JsonObject destination = tableReference(project, "_stub_results", "anon" + jobId.replaceAll("[^A-Za-z0-9_]", "_"));
			queryConf.add("destinationTable", destination);
			results.put(tableKey(destination), result);
		}
		configuration.addProperty("jobType", "QUERY");
		job.addProperty("kind", "bigquery#job");
		job.addProperty("id", project + ":US." + jobId);
		final JsonObject status = new JsonObject();
		// The query has finished before the insert answers, so the state is always DONE. BigQuery
		// can answer PENDING or RUNNING and leave the client to poll.
		status.addProperty("state", "DONE");
		job.add("status", status);
		final long now = System.currentTimeMillis();
		final JsonObject statistics = new JsonObject();
		statistics.addProperty("creationTime", String.valueOf(now));
		statistics.addProperty("startTime", String.valueOf(now));
		statistics.addProperty("endTime", String.valueOf(now));
		final JsonObject queryStatistics = new JsonObject();
		queryStatistics.add("schema", schema(result));
		queryStatistics.addProperty("statementType", "SELECT");
		// totalBytesProcessed is always 0 here, unlike BigQuery, which reports the bytes the query
		// reads.
		queryStatistics.addProperty("totalBytesProcessed", "0");
		statistics.add("query", queryStatistics);
		job.add("statistics", statistics);
		if (!dryRun) {
			jobs.put(jobId, job);
		}
		return job;
	}

	/// The rows from startIndex or pageToken (an offset), at most maxResults of them, in the f/v form of the API.
	private static void page(JsonObject answer, GoogleStubData.Table table, Map<String, String> query) {
		answer.add("schema", schema(table));
		answer.addProperty("totalRows", String.valueOf(table.rows.size()));
		final int start = Integer.parseInt(query.getOrDefault("pageToken", query.getOrDefault("startIndex", "0")));
		final int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : Integer.MAX_VALUE;
		final int end = (int) Math.min(table.rows.size(), (long) start + max);
		final boolean int64Timestamp = "true".equals(query.get("formatOptions.useInt64Timestamp"));
		final JsonArray rows = new JsonArray();
		for (int r = start; r < end; r++) {
			final JsonArray cells = new JsonArray();
			for (int c = 0; c < table.names.size(); c++) {
				final String value = table.rows.get(r).get(c);
				final JsonObject cell = new JsonObject();
				cell.add("v", value == null ? JsonNull.INSTANCE : new JsonPrimitive(
						table.types.get(c).equals("TIMESTAMP") ? timestamp(value, int64Timestamp) : value));
				cells.add(cell);
			}
			final JsonObject row = new JsonObject();
			row.add("f", cells);
			rows.add(row);
		}
		if (end > start) {
			answer.add("rows", rows);
		}
		if (end < table.rows.size()) {
			answer.addProperty("pageToken", String.valueOf(end));
		}
	}

	/// A TIMESTAMP of the data file ("2024-01-05 10:00:00", UTC) as the API sends it: epoch microseconds, or seconds.
	static String timestamp(String value, boolean int64) {
		final Instant instant = LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
		final long micros = instant.getEpochSecond() * 1_000_000L + instant.getNano() / 1000;
		return int64 ? String.valueOf(micros) : BigDecimal.valueOf(micros, 6).toPlainString();
	}

	private static JsonObject schema(GoogleStubData.Table table) {
		final JsonArray fields = new JsonArray();
		for (int c = 0; c < table.names.size(); c++) {
			final JsonObject field = new JsonObject();
			field.addProperty("name", table.names.get(c));
			field.addProperty("type", restType(table.types.get(c)));
			field.addProperty("mode", "NULLABLE");
			fields.add(field);
		}
		final JsonObject schema = new JsonObject();
		schema.add("fields", fields);
		return schema;
	}

	/// The REST API names the standard SQL types INT64, FLOAT64 and BOOL with their legacy names.
	private static String restType(String type) {
		return switch (type) {
			case "INT64" -> "INTEGER";
			case "FLOAT64" -> "FLOAT";
			case "BOOL" -> "BOOLEAN";
			default -> type;
		};
	}

	/// the datasets of the project that hold tables of the data file
	private List<String> datasets(String project) {
		final List<String> datasets = new ArrayList<>();
		for (String key : data.bigQueryTables.keySet()) {
			final String[] parts = key.split("\\.");
			if (parts[0].equals(project) && !datasets.contains(parts[1])) {
				datasets.add(parts[1]);
			}
		}
		return datasets;
	}

	private static JsonObject datasetReference(String project, String dataset) {
		final JsonObject reference = new JsonObject();
		reference.addProperty("projectId", project);
		reference.addProperty("datasetId", dataset);
		return reference;
	}

	private static JsonObject tableReference(String project, String dataset, String table) {
		final JsonObject reference = new JsonObject();
		reference.addProperty("projectId", project);
		reference.addProperty("datasetId", dataset);
		reference.addProperty("tableId", table);
		return reference;
	}

	private static String tableKey(JsonObject reference) {
		return reference.get("projectId").getAsString() + "." + reference.get("datasetId").getAsString() + "." + reference.get("tableId").getAsString();
	}

	private void drive(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		// file id -> name and MIME type, of the spreadsheets and of the CSV files
		final Map<String, String[]> files = new LinkedHashMap<>();
		data.spreadsheets.values().forEach(file -> files.put(file.id, new String[]{file.name, SHEET_MIME_TYPE}));
		data.csvFiles.forEach((id, file) -> files.put(id, new String[]{file.name, CSV_MIME_TYPE}));
		if (path.isEmpty() || path.equals("/")) {
			// the files of the name and MIME type that the query's terms give
			final Map<String, String> terms = new HashMap<>();
			// Only equality terms on name and mimeType are read. Other terms and the operators
			// between them are ignored, so this stub can list files that Drive would leave out.
			final Matcher matcher = DRIVE_TERM.matcher(query.getOrDefault("q", ""));
			while (matcher.find()) {
				terms.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
			}
			final JsonArray list = new JsonArray();
			files.forEach((id, file) -> {
				if (terms.getOrDefault("name", file[0]).equals(file[0]) && terms.getOrDefault("mimeType", file[1]).equals(file[1])) {
					list.add(fileResource(id, file));
				}
			});
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "drive#fileList");
			answer.add("files", list);
			sendJson(exchange, answer);
			return;
		}
		final String[] parts = path.substring(1).split("/");
		final String id = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
		if (!files.containsKey(id)) {
			throw new ApiError(404, "NOT_FOUND", "notFound", "File not found: " + parts[0] + ".");
		}
		if (parts.length == 1 && "media".equals(query.get("alt"))) {
			if (!data.csvFiles.containsKey(id)) {
				throw new ApiError(403, "PERMISSION_DENIED", "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
			}
			send(exchange, 200, CSV_MIME_TYPE, data.csvFiles.get(id).csv().getBytes(StandardCharsets.UTF_8));
		} else if (parts.length == 1) {
			sendJson(exchange, fileResource(id, files.get(id)));
		} else if (parts.length == 2 && parts[1].equals("export")) {
			if (!data.spreadsheets.containsKey(id)) {
				throw new ApiError(403, "PERMISSION_DENIED", "fileNotExportable", "Export only supports Docs Editors files.");
			}
			// Only the .xlsx export is served here, while Drive can also export a spreadsheet as
			// formats such as PDF or CSV.
			if (!XLSX_MIME_TYPE.equals(query.get("mimeType"))) {
				throw new ApiError(400, "INVALID_ARGUMENT", "badRequest", "Export only supports " + XLSX_MIME_TYPE + " here");
			}
			send(exchange, 200, XLSX_MIME_TYPE, xlsx(data.spreadsheets.get(id)));
		} else {
			throw new ApiError(404, "NOT_FOUND", "notFound", "Unsupported Drive call: " + path);
		}
	}

	/// the resource of a file: its name and MIME type
	private static JsonObject fileResource(String id, String[] file) {
		final JsonObject resource = new JsonObject();
		resource.addProperty("kind", "drive#file");
		resource.addProperty("id", id);
		resource.addProperty("name", file[0]);
		resource.addProperty("mimeType", file[1]);
		return resource;
	}

	/// The workbook of the spreadsheet: one sheet each, the column names in the first row.
	private static byte[] xlsx(GoogleStubData.Spreadsheet file) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			final CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			for (GoogleStubData.Table table : file.sheets.values()) {
				final Sheet sheet = workbook.createSheet(table.name);
				final Row header = sheet.createRow(0);
				for (int c = 0; c < table.names.size(); c++) {
					header.createCell(c).setCellValue(table.names.get(c));
				}
				for (int r = 0; r < table.rows.size(); r++) {
					final Row row = sheet.createRow(r + 1);
					for (int c = 0; c < table.names.size(); c++) {
						final String value = table.rows.get(r).get(c);
						if (value == null) {
							continue;
						}
						final Cell cell = row.createCell(c);
						switch (table.types.get(c)) {
							case "NUMBER" -> cell.setCellValue(Double.parseDouble(value));
							case "BOOLEAN" -> cell.setCellValue(Boolean.parseBoolean(value));
							case "DATE" -> {
								cell.setCellValue(LocalDate.parse(value));
								cell.setCellStyle(dateStyle);
							}
							default -> cell.setCellValue(value);
						}
					}
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	private void storage(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
		final String bucket = URLDecoder.decode(path[0], StandardCharsets.UTF_8);
		final Map<String, GoogleStubData.Table> objects = data.buckets.get(bucket);
		if (objects == null) {
			throw new ApiError(404, "NOT_FOUND", "notFound", "The specified bucket does not exist.");
		}
		if (path.length == 1) {
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "storage#bucket");
			answer.addProperty("id", bucket);
			answer.addProperty("name", bucket);
			sendJson(exchange, answer);
		} else if (path.length == 2 && path[1].equals("o")) {
			final JsonArray items = new JsonArray();
			// Prefix, delimiter and paging parameters are ignored and every object comes back at
			// once, unlike Cloud Storage, which filters and pages the list.
			objects.forEach((name, object) -> items.add(objectResource(bucket, object)));
			final JsonObject answer = new JsonObject();
			answer.addProperty("kind", "storage#objects");
			answer.add("items", items);
			sendJson(exchange, answer);
		} else if (path.length == 3 && path[1].equals("o")) {
			final GoogleStubData.Table object = objects.get(URLDecoder.decode(path[2], StandardCharsets.UTF_8));
			if (object == null) {
				throw new ApiError(404, "NOT_FOUND", "notFound", "No such object: " + bucket + "/" + URLDecoder.decode(path[2], StandardCharsets.UTF_8));
			}
			if ("media".equals(query.get("alt"))) {
				send(exchange, 200, CSV_MIME_TYPE, object.csv().getBytes(StandardCharsets.UTF_8));
			} else {
				sendJson(exchange, objectResource(bucket, object));
			}
		} else {
			throw new ApiError(404, "NOT_FOUND", "notFound", "Unsupported Cloud Storage call: " + String.join("/", path));
		}
	}

	private static JsonObject objectResource(String bucket, GoogleStubData.Table object) {
		final JsonObject resource = new JsonObject();
		resource.addProperty("kind", "storage#object");
		resource.addProperty("bucket", bucket);
		resource.addProperty("name", object.name);
		resource.addProperty("contentType", CSV_MIME_TYPE);
		resource.addProperty("size", String.valueOf(object.csv().getBytes(StandardCharsets.UTF_8).length));
		return resource;
	}

	private void analytics(HttpExchange exchange, String path, Map<String, String> query, String rawQuery) throws IOException {
		final String[] parts = path.split("/");
		final JsonArray items = new JsonArray();
		final JsonObject answer = new JsonObject();
		if (path.equals("management/accounts")) {
			data.profiles.values().stream().map(GoogleStubData.Profile::accountId).distinct().forEach(id -> {
				final JsonObject account = new JsonObject();
				account.addProperty("kind", "analytics#account");
				account.addProperty("id", id);
				items.add(account);
			});
			answer.addProperty("kind", "analytics#accounts");
		} else if (parts.length == 6 && parts[0].equals("management") && parts[3].equals("webproperties") && parts[5].equals("profiles")) {
			for (GoogleStubData.Profile profile : data.profiles.values()) {
				if (profile.accountId().equals(parts[2])) {
					final JsonObject item = new JsonObject();
					item.addProperty("kind", "analytics#profile");
					item.addProperty("id", profile.id());
					item.addProperty("accountId", profile.accountId());
					item.addProperty("websiteUrl", profile.websiteUrl());
					item.addProperty("timezone", profile.timeZone());
					items.add(item);
				}
			}
			answer.addProperty("kind", "analytics#profiles");
		} else if (path.equals("data/ga")) {
			sendJson(exchange, gaData(query, rawQuery));
			return;
		} else {
			throw new ApiError(404, "NOT_FOUND", "notFound", "Unsupported Analytics call: " + path);
		}
		answer.add("items", items);
		answer.addProperty("totalResults", items.size());
		sendJson(exchange, answer);
	}

	/// The sums of the metrics by the dimensions over the view's hits of the date range: the rows from start-index (1
	/// the first) on, at most max-results of them.
	private JsonObject gaData(Map<String, String> query, String rawQuery) {
		// The filters, segment and sort parameters are ignored here, unlike Analytics, which
		// applies them to the report.
		final GoogleStubData.Table table = data.reports.get("analytics " + query.getOrDefault("ids", "").replaceFirst("^ga:", ""));
		if (table == null) {
			throw new ApiError(403, "PERMISSION_DENIED", "insufficientPermissions", "User does not have any Google Analytics account: " + query.get("ids"));
		}
		final List<String> dimensions = query.containsKey("dimensions") ? List.of(query.get("dimensions").split(",")) : List.of();
		final List<String> metrics = List.of(query.getOrDefault("metrics", "").split(","));
		final GoogleStubData.Table result = report(table, dimensions, metrics.stream().map(metric -> "SUM(" + GoogleStubData.quote(metric) + ")").toList(),
				query.get("start-date"), query.get("end-date"));
		final int start = Integer.parseInt(query.getOrDefault("start-index", "1")) - 1;
		final int end = (int) Math.min(result.rows.size(), (long) start + Integer.parseInt(query.getOrDefault("max-results", "1000")));
		final JsonArray headers = new JsonArray();
		for (int c = 0; c < result.names.size(); c++) {
			final JsonObject header = new JsonObject();
			header.addProperty("name", c < dimensions.size() ? dimensions.get(c) : metrics.get(c - dimensions.size()));
			header.addProperty("columnType", c < dimensions.size() ? "DIMENSION" : "METRIC");
			header.addProperty("dataType", c < dimensions.size() ? "STRING" : result.types.get(c).equals("INT64") ? "INTEGER" : "FLOAT");
			headers.add(header);
		}
		final JsonArray rows = new JsonArray();
		for (List<String> values : result.rows.subList(Math.min(start, end), end)) {
			final JsonArray row = new JsonArray();
			for (int c = 0; c < values.size(); c++) {
				// dates as yyyyMMdd
				row.add(result.types.get(c).equals("DATE") ? values.get(c).replace("-", "") : values.get(c));
			}
			rows.add(row);
		}
		final JsonObject answer = new JsonObject();
		answer.addProperty("kind", "analytics#gaData");
		answer.add("columnHeaders", headers);
		answer.addProperty("totalResults", result.rows.size());
		if (!rows.isEmpty()) {
			answer.add("rows", rows);
		}
		if (end < result.rows.size()) {
			answer.addProperty("nextLink", getRootUrl() + "analytics/v3/data/ga?" + rawQuery.replaceAll("&?start-index=[0-9]+", "") + "&start-index=" + (end + 1));
		}
		return answer;
	}

	/// The clicks, impressions, CTR and average position by the dimensions over the site's rows of the date range, at
	/// most rowLimit rows.
	private void searchAnalytics(HttpExchange exchange, String site) throws IOException {
		final GoogleStubData.Table table = data.reports.get("searchconsole " + site);
		if (table == null) {
			throw new ApiError(403, "PERMISSION_DENIED", "forbidden", "User does not have sufficient permission for site '" + site + "'.");
		}
		final JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
		final List<String> dimensions = new ArrayList<>();
		if (request.has("dimensions")) {
			request.getAsJsonArray("dimensions").forEach(dimension -> dimensions.add(dimension.getAsString()));
		}
		final GoogleStubData.Table result = report(table, dimensions, List.of("SUM(\"clicks\")", "SUM(\"impressions\")",
				"CAST(SUM(\"clicks\") AS DOUBLE PRECISION) / SUM(\"impressions\")", "SUM(\"position\" * \"impressions\") / SUM(\"impressions\")"),
				request.get("startDate").getAsString(), request.get("endDate").getAsString());
		final int limit = request.has("rowLimit") ? request.get("rowLimit").getAsInt() : 1000;
		final String[] metrics = {"clicks", "impressions", "ctr", "position"};
		final JsonArray rows = new JsonArray();
		// The request's startRow and dimension filters are ignored, so rows always start from the
		// first one. Search Console honours both.
		for (List<String> values : result.rows.subList(0, Math.min(limit, result.rows.size()))) {
			final JsonObject row = new JsonObject();
			final JsonArray keys = new JsonArray();
			values.subList(0, dimensions.size()).forEach(keys::add);
			row.add("keys", keys);
			for (int m = 0; m < metrics.length; m++) {
				row.addProperty(metrics[m], Double.parseDouble(values.get(dimensions.size() + m)));
			}
			rows.add(row);
		}
		final JsonObject answer = new JsonObject();
		if (!rows.isEmpty()) {
			answer.add("rows", rows);
		}
		answer.addProperty("responseAggregationType", "byProperty");
		sendJson(exchange, answer);
	}

	/// GoogleStubData.report of the date range (yyyy-MM-dd), its faults as errors of the request
	private GoogleStubData.Table report(GoogleStubData.Table table, List<String> dimensions, List<String> metrics, String start, String end) {
		try {
			return data.report(table, dimensions, metrics, LocalDate.parse(start), LocalDate.parse(end));
		} catch (SQLException | RuntimeException ex) {
			throw new ApiError(400, "INVALID_ARGUMENT", "badRequest", ex.getMessage());
		}
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		final String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		try (InputStream in = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> parseForm(String raw) {
		final Map<String, String> values = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/// An error answered in the JSON error form of the Google APIs.
	static final class ApiError extends RuntimeException {
		final int code;
		final String status;
		final String reason;

		ApiError(int code, String status, String reason, String message) {
			super(message);
			this.code = code;
			this.status = status;
			this.reason = reason;
		}
	}
}
