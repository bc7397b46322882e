// GoogleStubGrpc: the gRPC services of GoogleApiStub (a grpc-java Netty server on loopback, without TLS), from the
// rows of the data file (see GoogleStubData):
//  - BigQuery Storage read API v1: CreateReadSession (the selected fields of a BigQuery table, in the table's order,
//    and its row restriction, run by the H2 database) and ReadRows (the session's rows as one Arrow record batch);
//  - Google Analytics Data API v1beta: GetMetadata (the dimensions and metrics of a "ga4" property) and RunReport
//    (the sums of the metrics by the dimensions over the first date range, from offset, at most limit rows).
// Calls must carry a bearer token that GoogleApiStub accepts.
package rallemex.stubs.google;

import com.google.analytics.data.v1beta.DimensionHeader;
import com.google.analytics.data.v1beta.DimensionMetadata;
import com.google.analytics.data.v1beta.DimensionValue;
import com.google.analytics.data.v1beta.GetMetadataRequest;
import com.google.analytics.data.v1beta.MetricHeader;
import com.google.analytics.data.v1beta.MetricMetadata;
import com.google.analytics.data.v1beta.MetricType;
import com.google.analytics.data.v1beta.MetricValue;
import com.google.analytics.data.v1beta.Row;
import com.google.analytics.data.v1beta.RunReportRequest;
import com.google.analytics.data.v1beta.RunReportResponse;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import io.grpc.InsecureServerCredentials;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class GoogleStubGrpc {
	private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
	private static final String ANALYTICS_DATA = "google.analytics.data.v1beta.BetaAnalyticsData";

	private final GoogleStubData data;
	private final Server server;
	/// read stream name -> the rows it reads
	private final Map<String, GoogleStubData.Table> streams = new ConcurrentHashMap<>();

	GoogleStubGrpc(GoogleStubData data, Predicate<String> authorized) throws IOException {
		this.data = data;
		final ServerInterceptor authorization = new ServerInterceptor() {
			@Override
			public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
				if (authorized.test(headers.get(AUTHORIZATION))) {
					return next.startCall(call, headers);
				}
				call.close(Status.UNAUTHENTICATED.withDescription("Request is missing a valid OAuth 2 access token."), new Metadata());
				return new ServerCall.Listener<>() {
				};
			}
		};
		server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), InsecureServerCredentials.create())
				.addService(ServerInterceptors.intercept(new BigQueryRead(), authorization))
				.addService(ServerInterceptors.intercept(analyticsData(), authorization))
				.build()
				.start();
	}

	int getPort() {
		return server.getPort();
	}

	void close() {
		server.shutdownNow();
	}

	private final class BigQueryRead extends BigQueryReadGrpc.BigQueryReadImplBase {
		@Override
		public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> response) {
			answer(response, () -> {
				// projects/{project}/datasets/{dataset}/tables/{table}
				final String[] path = request.getReadSession().getTable().split("/");
				final GoogleStubData.Table table = path.length == 6 ? data.bigQueryTables.get(path[1] + "." + path[3] + "." + path[5]) : null;
				if (table == null) {
					throw Status.NOT_FOUND.withDescription("Not found: Table " + request.getReadSession().getTable()).asRuntimeException();
				}
				final ReadSession.TableReadOptions options = request.getReadSession().getReadOptions();
				final List<String> fields = new ArrayList<>();
				for (String name : table.names) {
					if (options.getSelectedFieldsCount() == 0 || options.getSelectedFieldsList().contains(name)) {
						fields.add(GoogleStubData.quote(name));
					}
				}
				final GoogleStubData.Table rows = data.query("SELECT " + String.join(", ", fields) + " FROM " + GoogleStubData.quote(table.name)
						+ (options.getRowRestriction().isEmpty() ? "" : " WHERE " + options.getRowRestriction()), null);
				final String session = request.getParent() + "/locations/us/sessions/" + UUID.randomUUID();
				// Always one stream in Arrow format, whatever stream count or data format the
				// request asks for; the real API can split a session into several streams and can
				// serve Avro.
				streams.put(session + "/streams/0", rows);
				return ReadSession.newBuilder()
						.setName(session)
						.setTable(request.getReadSession().getTable())
						.setDataFormat(DataFormat.ARROW)
						.setArrowSchema(ArrowSchema.newBuilder().setSerializedSchema(serialize(schema(rows))))
						.addStreams(ReadStream.newBuilder().setName(session + "/streams/0"))
						.build();
			});
		}

		@Override
		public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> response) {
			// A stream can be read only once, from its start, and the request's offset is ignored;
			// the real API lets a stream be read again from an offset, so a retried ReadRows here
			// gets NOT_FOUND.
			final GoogleStubData.Table rows = streams.remove(request.getReadStream());
			if (rows == null) {
				response.onError(Status.NOT_FOUND.withDescription("Not found: stream " + request.getReadStream()).asRuntimeException());
				return;
			}
			if (!rows.rows.isEmpty()) {
				try {
					// All rows go in one response, where the real API splits a stream into many
					// batches.
					response.onNext(ReadRowsResponse.newBuilder()
							.setRowCount(rows.rows.size())
							.setArrowRecordBatch(ArrowRecordBatch.newBuilder().setSerializedRecordBatch(batch(rows)).setRowCount(rows.rows.size()))
							.build());
				} catch (IOException | RuntimeException ex) {
					response.onError(Status.INTERNAL.withDescription(ex.getMessage()).asRuntimeException());
					return;
				}
			}
			response.onCompleted();
		}
	}

	/// the Arrow schema of the rows, one field per column of a served BigQuery type
	private static Schema schema(GoogleStubData.Table rows) {
		final List<Field> fields = new ArrayList<>();
		for (int c = 0; c < rows.names.size(); c++) {
			fields.add(Field.nullable(rows.names.get(c), switch (rows.types.get(c)) {
				case "STRING", "GEOGRAPHY" -> ArrowType.Utf8.INSTANCE;
				case "INT64" -> new ArrowType.Int(64, true);
				case "FLOAT64" -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
				case "BOOL" -> ArrowType.Bool.INSTANCE;
				case "DATE" -> new ArrowType.Date(DateUnit.DAY);
				case "TIMESTAMP" -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC");
				// NUMERIC, DATETIME and TIME columns fail here, though the real API serves them.
				default -> throw Status.UNIMPLEMENTED.withDescription("The replacement reads no " + rows.types.get(c) + " column").asRuntimeException();
			}));
		}
		return new Schema(fields);
	}

	/// the rows as one serialized Arrow record batch
	private static ByteString batch(GoogleStubData.Table rows) throws IOException {
		try (BufferAllocator allocator = new RootAllocator(); VectorSchemaRoot root = VectorSchemaRoot.create(schema(rows), allocator)) {
			root.allocateNew();
			for (int c = 0; c < rows.names.size(); c++) {
				final FieldVector vector = root.getVector(c);
				for (int r = 0; r < rows.rows.size(); r++) {
					final String value = rows.rows.get(r).get(c);
					if (value == null) {
						continue;
					}
					switch (vector) {
						case VarCharVector strings -> strings.setSafe(r, value.getBytes(StandardCharsets.UTF_8));
						case BigIntVector longs -> longs.setSafe(r, Long.parseLong(value));
						case Float8Vector doubles -> doubles.setSafe(r, Double.parseDouble(value));
						case BitVector booleans -> booleans.setSafe(r, Boolean.parseBoolean(value) ? 1 : 0);
						case DateDayVector dates -> dates.setSafe(r, (int) LocalDate.parse(value).toEpochDay());
						case TimeStampMicroTZVector timestamps -> timestamps.setSafe(r, Long.parseLong(GoogleApiStub.timestamp(value, true)));
						default -> throw new IllegalStateException(vector.getClass().getName());
					}
				}
			}
			root.setRowCount(rows.rows.size());
			try (org.apache.arrow.vector.ipc.message.ArrowRecordBatch batch = new VectorUnloader(root).getRecordBatch()) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), batch);
				return ByteString.copyFrom(out.toByteArray());
			}
		}
	}

	private static ByteString serialize(Schema schema) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), schema);
		return ByteString.copyFrom(out.toByteArray());
	}

	private ServerServiceDefinition analyticsData() {
		return ServerServiceDefinition.builder(ANALYTICS_DATA)
				.addMethod(method("GetMetadata", GetMetadataRequest.getDefaultInstance(), com.google.analytics.data.v1beta.Metadata.getDefaultInstance()),
						ServerCalls.asyncUnaryCall((request, response) -> answer(response, () -> metadata(request))))
				.addMethod(method("RunReport", RunReportRequest.getDefaultInstance(), RunReportResponse.getDefaultInstance()),
						ServerCalls.asyncUnaryCall((request, response) -> answer(response, () -> runReport(request))))
				.build();
	}

	private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name, Q request, R response) {
		return MethodDescriptor.<Q, R>newBuilder()
				.setType(MethodDescriptor.MethodType.UNARY)
				.setFullMethodName(MethodDescriptor.generateFullMethodName(ANALYTICS_DATA, name))
				.setRequestMarshaller(ProtoUtils.marshaller(request))
				.setResponseMarshaller(ProtoUtils.marshaller(response))
				.build();
	}

	/// properties/{id} (and its metadata) -> the "ga4" table of the property
	private GoogleStubData.Table property(String name) {
		final GoogleStubData.Table table = data.reports.get("ga4 " + name.replaceFirst("^properties/", "").replaceFirst("/metadata$", ""));
		if (table == null) {
			throw Status.PERMISSION_DENIED.withDescription("User does not have sufficient permissions for this property: " + name).asRuntimeException();
		}
		return table;
	}

	/// STRING and DATE columns are dimensions (DATE ones of the Time category), INTEGER and FLOAT ones metrics
	private com.google.analytics.data.v1beta.Metadata metadata(GetMetadataRequest request) {
		final GoogleStubData.Table table = property(request.getName());
		final com.google.analytics.data.v1beta.Metadata.Builder metadata = com.google.analytics.data.v1beta.Metadata.newBuilder().setName(request.getName());
		for (int c = 0; c < table.names.size(); c++) {
			final String name = table.names.get(c);
			switch (table.types.get(c)) {
				case "INTEGER", "FLOAT" -> metadata.addMetrics(MetricMetadata.newBuilder().setApiName(name).setUiName(name)
						.setType(table.types.get(c).equals("INTEGER") ? MetricType.TYPE_INTEGER : MetricType.TYPE_FLOAT));
				case "DATE" -> metadata.addDimensions(DimensionMetadata.newBuilder().setApiName(name).setUiName(name).setCategory("Time")
						.setDescription("The date, formatted as YYYYMMDD."));
				default -> metadata.addDimensions(DimensionMetadata.newBuilder().setApiName(name).setUiName(name));
			}
		}
		return metadata.build();
	}

	private RunReportResponse runReport(RunReportRequest request) throws Exception {
		final GoogleStubData.Table table = property(request.getProperty());
		final List<String> dimensions = request.getDimensionsList().stream().map(dimension -> dimension.getName()).toList();
		final List<String> metrics = request.getMetricsList().stream().map(metric -> metric.getName()).toList();
		// Only the first date range is read and each metric is the SUM of its column; the
		// request's filters, orderings and further date ranges are ignored, unlike the real API.
		final GoogleStubData.Table result = data.report(table, dimensions, metrics.stream().map(metric -> "SUM(" + GoogleStubData.quote(metric) + ")").toList(),
				LocalDate.parse(request.getDateRanges(0).getStartDate()), LocalDate.parse(request.getDateRanges(0).getEndDate()));
		final RunReportResponse.Builder response = RunReportResponse.newBuilder().setRowCount(result.rows.size());
		dimensions.forEach(dimension -> response.addDimensionHeaders(DimensionHeader.newBuilder().setName(dimension)));
		for (int m = 0; m < metrics.size(); m++) {
			response.addMetricHeaders(MetricHeader.newBuilder().setName(metrics.get(m))
					.setType(result.types.get(dimensions.size() + m).equals("INT64") ? MetricType.TYPE_INTEGER : MetricType.TYPE_FLOAT));
		}
		final int start = (int) Math.min(request.getOffset(), result.rows.size());
		final int end = (int) Math.min(result.rows.size(), start + (request.getLimit() > 0 ? request.getLimit() : 10_000L));
		for (List<String> values : result.rows.subList(start, end)) {
			final Row.Builder row = Row.newBuilder();
			for (int c = 0; c < values.size(); c++) {
				if (c < dimensions.size()) {
					// dates as YYYYMMDD
					row.addDimensionValues(DimensionValue.newBuilder().setValue(result.types.get(c).equals("DATE") ? values.get(c).replace("-", "") : values.get(c)));
				} else {
					row.addMetricValues(MetricValue.newBuilder().setValue(values.get(c)));
				}
			}
			response.addRows(row);
		}
		return response.build();
	}

	/// Answers the call with the value, or with the status of its fault (INVALID_ARGUMENT for a fault of the request).
	private static <R> void answer(StreamObserver<R> response, Callable<R> answer) {
		try {
			response.onNext(answer.call());
			response.onCompleted();
		} catch (StatusRuntimeException ex) {
			response.onError(ex);
		} catch (Exception ex) {
			response.onError(Status.INVALID_ARGUMENT.withDescription(ex.getMessage()).asRuntimeException());
		}
	}
}
