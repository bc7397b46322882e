/*
 * Decodes one Arrow record batch from the BigQuery Storage read API into builder rows. The
 * constructor deserializes the Arrow schema, creates one vector per field, loads the batch into
 * them and records the row count. nextRow then hands out rows by index until the batch is
 * exhausted, and each row reads its cells from the shared vectors only when asked. Rows must
 * therefore be read before close() frees the vectors and their allocator.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel;
import org.apache.arrow.vector.util.Text;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class OlapBuilderGoogleBigQueryStorageArrowResponseDecoder {
  /**
   * Each decoder owns an unbounded root allocator that backs every vector of this batch; close()
   * releases it.
   */
  private final BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
  private final VectorSchemaRoot root;
  private final VectorLoader loader;

  private final int batchRowCount;
  private int nextRow;

  public OlapBuilderGoogleBigQueryStorageArrowResponseDecoder(ArrowSchema arrowSchema, ArrowRecordBatch batch) throws IOException {
    final Schema schema = MessageSerializer.deserializeSchema(new ReadChannel(new ByteArrayReadableSeekableByteChannel(arrowSchema.getSerializedSchema().toByteArray())));

    final List<FieldVector> vectors = new ArrayList<>();

    final List<Field> fields = schema.getFields();
    for (Field field : fields) {
      // Vectors are created in schema field order, and getDataImpl indexes this list with
      // columnDef.getIndex(), so column indexes must follow the session's field order.
      vectors.add(field.createVector(this.allocator));
    }

    this.root = new VectorSchemaRoot(vectors);
    this.loader = new VectorLoader(this.root);

    org.apache.arrow.vector.ipc.message.ArrowRecordBatch deserializedBatch = MessageSerializer.deserializeRecordBatch(
      new ReadChannel(new ByteArrayReadableSeekableByteChannel(batch.getSerializedRecordBatch().toByteArray())), this.allocator
    );

    // Loading moves the batch's buffers into the vectors, after which the deserialized batch
    // itself can be closed.
    this.loader.load(deserializedBatch);
    deserializedBatch.close();

    this.batchRowCount = root.getRowCount();
    this.nextRow = 0;
  }

  @Nullable
  public IOlapBuilderTableRow nextRow() {
    if (this.nextRow >= this.batchRowCount) {
      return null;
    }

    // Post-increment: each row captures its own index, and later calls move on to the next one.
    final int row = this.nextRow++;
    final List<FieldVector> vectors = this.root.getFieldVectors();

    return new OlapBuilderAbstractTableRow() {
      @Nullable
      @Override
      protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
        int columnIdx = columnDef.getIndex();
        FieldVector vector = vectors.get(columnIdx);

        // A null from the vector is an Arrow null and comes back as null without any conversion.
        Object value = vector.getObject(row);
        if (value == null) {
          return null;
        }

        ArrowType.ArrowTypeID typeID = vector.getField().getFieldType().getType().getTypeID();

        switch (typeID) {
          case Utf8:
          case LargeUtf8:
            // Arrow strings come back as Text and are converted to String.
            Text text = (Text) value;
            return text.toString();

          case Timestamp:
              long millis;
              // Depending on the vector type, getObject returns either a LocalDateTime, read as
              // UTC, or a raw long, which is divided by 1000 and so treated as microseconds.
              if (value instanceof LocalDateTime) {
                millis = ((LocalDateTime)value).toInstant(ZoneOffset.UTC).toEpochMilli();

              } else {
                millis = (long)value / 1000;
              }
            return new org.joda.time.LocalDateTime(new Date(millis), DateTimeZone.UTC);
          case Date:
            int days = (int)value;
            // Arrow dates are days since the epoch; for example 2 days is 172,800,000 ms, read as
            // a UTC date.
            millis = days * 24L * 60L * 60L * 1000L;
            return new LocalDate(new Date(millis), DateTimeZone.UTC);

          case Time:
            // Time values are returned as their raw count, widened to long.
            return ((Number)value).longValue();

          default:
            return value instanceof Comparable ? (Comparable) value : null;
        }
      }
    };
  }

  public void close() {
    // The root is closed before the allocator so that the vector buffers are released before the
    // allocator that issued them shuts down.
    this.root.close();
    this.allocator.close();
  }
}
