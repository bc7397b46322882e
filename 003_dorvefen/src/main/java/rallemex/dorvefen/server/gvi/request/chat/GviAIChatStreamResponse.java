/*
 * Streams an AI chat answer into the HTTP response as newline-delimited JSON: first a meta chunk,
 * then one token chunk for each non-empty token the generator delivers, then an error chunk if
 * anything failed, and finally an end chunk. stream() runs this sequence. unsafeStream writes the
 * meta chunk, starts the generator with a handler, and blocks the calling thread on a latch until
 * the handler reports completion or an error. The handler shares three values with the waiting
 * thread: the latch, a cancelled flag and the first error seen. A token write failure travels as a
 * TunneledException so that onError can recover its GviError.
 */
package rallemex.dorvefen.server.gvi.request.chat;

import com.google.gson.Gson;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * AI Chat Streaming Response Writer
 * Manages NDJSON streaming of LLM tokens and metadata chunks.
 */
public class GviAIChatStreamResponse {

  /**
   * Starts generation and reports progress to the given handler. unsafeStream waits with no
   * timeout, so an implementation must end by calling onComplete or onError, or the caller stays
   * blocked until interrupted.
   */
  interface Generator {
    void generate(StreamingResponseHandler<AiMessage> streamingResponseHandler);
  }

  private final Generator generator;

  public GviAIChatStreamResponse(Generator generator) {
    this.generator = generator;
  }

  /**
   * Never throws IOException: any failure becomes an error chunk written after the tokens already
   * sent. The end chunk is written in every case, so the client always sees the stream finish.
   */
  public void stream(GviQueryContext context, GviAIChatMetaChunk metaChunk) {
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response");
    GviError error = null;
    try {
      error = unsafeStream(context, metaChunk);
    } catch (IOException ex) {
      OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : IO error", ex);
      error = new GviError(GviErrorCode.AI_CHAT_ERROR, ex.getMessage());
    }

    if (error != null) {
      OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : error");
      safeSendError(context, error);
    }

    safeCloseStream(context);
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response completed");
  }

  /**
   * Returns null when generation completes, or else the first error recorded. An IOException while
   * writing the meta chunk propagates to stream() before the generator is started.
   */
  @Nullable
  protected GviError unsafeStream(GviQueryContext context, GviAIChatMetaChunk metaChunk) throws IOException {
    HttpServletResponse httpResponse = context.getDorveFenServerRequestContext().getHttpResponse();
    OutputStream out = httpResponse.getOutputStream();
    // A count of one is released by whichever of onComplete or onError runs first.
    CountDownLatch streamSync = new CountDownLatch(1);
    // Set only when the wait is interrupted. Afterwards onComplete and onError are ignored and
    // onNext throws.
    AtomicBoolean streamCancelled = new AtomicBoolean();
    AtomicReference<GviError> streamError = new AtomicReference<>();

    // send meta chunk
    String metaChunkJson = new Gson().toJson(metaChunk) + "\n";
    out.write(metaChunkJson.getBytes(StandardCharsets.UTF_8));
    // Flushing here lets the client read the meta chunk before any token arrives.
    out.flush();

    generator.generate(new StreamingResponseHandler<>() {
      @Override
      public void onNext(String token) {
        if (streamCancelled.get()) {
          OlapLoggers.AI_RESPONSE.info("[AI] LLM onNext() received on request cancelled");
          // Once cancelled, stream() has already moved on to write the end chunk, so writing a
          // token now would put it after the end of the stream.
          throw new RuntimeException("onNext() received on request cancelled");
        }
        try {
          // streams token chunk
          // skips empty token
          if (!token.isEmpty()) {
            GviAIChatChunk tokenChunk = new GviAIChatTokenChunk(token, false);
            String tokenChunkJson = new Gson().toJson(tokenChunk) + "\n";
            out.write(tokenChunkJson.getBytes(StandardCharsets.UTF_8));
            out.flush();
          }
        } catch (IOException ex) {
          OlapLoggers.AI_RESPONSE.error("[AI] onNext(token) error : throwing a tunneled exception", ex);
          // raising to the outer
          throw new TunneledException(new GviError(GviErrorCode.AI_CHAT_ERROR, "token error : " + ex.getMessage()));
        }
      }

      @Override
      public void onComplete(Response<AiMessage> completionResponse) {
        if (streamCancelled.get()) {
          OlapLoggers.AI_RESPONSE.info("[AI] LLM onComplete() received on request cancelled");
          return;
        }
        OlapLoggers.AI_RESPONSE.info("[AI] LLM response complete");
        if (OlapLoggers.AI_RESPONSE.isDebugEnabled()) {
          OlapLoggers.AI_RESPONSE.debug("[AI] LLM response complete content : " + completionResponse.content());
        }
        // Releases the waiting thread with no error recorded, so unsafeStream returns null.
        streamSync.countDown();
      }

      @Override
      public void onError(Throwable error) {
        if (streamCancelled.get()) {
          OlapLoggers.AI_RESPONSE.info("[AI] LLM onError() received on request cancelled", error);
          return;
        }
        OlapLoggers.AI_RESPONSE.error("[AI] onError() error", error);
        // compareAndSet keeps only the first error reported. A TunneledException keeps its own
        // GviError, while any other throwable is wrapped with its message.
        streamError.compareAndSet(null, (error instanceof TunneledException) ?
            ((TunneledException) error).error :
            new GviError(GviErrorCode.AI_CHAT_ERROR, "error : " + error.getMessage())
        );
        streamSync.countDown();
      }
    });

    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : waiting for completion");
    try {
      // Waits with no timeout until onComplete or onError counts the latch down.
      streamSync.await();
    } catch (InterruptedException ex) {
      OlapLoggers.AI_RESPONSE.info("[AI] LL generating response : waiting interrupted", ex);
      // After an interrupt the method returns whatever error was recorded so far, usually null,
      // and stream() then writes only the end chunk.
      streamCancelled.set(true);
    }

    return streamError.get();

  }

  /**
   * Writes a single error chunk holding the error code and the message built through the context's
   * babylon service. A write failure is only logged, so stream() still goes on to close.
   */
  private void safeSendError(GviQueryContext context, GviError error) {
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : send error");
    try {
      HttpServletResponse httpResponse = context.getDorveFenServerRequestContext().getHttpResponse();
      OutputStream out = httpResponse.getOutputStream();
      String errorCode = error.getCode().getValue();
      String errorMessage = error.asMessage(context.getBabylonService());
      GviAIChatChunk errorChunk = new GviAIChatErrorChunk(errorCode, errorMessage);
      String errorChunkJson = new Gson().toJson(errorChunk) + "\n";
      out.write(errorChunkJson.getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException ex) {
      OlapLoggers.AI_RESPONSE.error("[AI] LLM generating response : send error on error", ex);
    }
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : send error completed");
  }

  private void safeCloseStream(GviQueryContext context) {
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : closing stream");
    try {
      HttpServletResponse httpResponse = context.getDorveFenServerRequestContext().getHttpResponse();
      OutputStream out = httpResponse.getOutputStream();
      // The end marker is a token chunk with empty text and the final flag set to true.
      GviAIChatChunk endChunk = new GviAIChatTokenChunk("", true);
      String endChunkJson = new Gson().toJson(endChunk) + "\n";
      out.write(endChunkJson.getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException ex) {
      OlapLoggers.AI_RESPONSE.error("[AI] LLM generating response : closing stream on error", ex);
    }
    OlapLoggers.AI_RESPONSE.info("[AI] LLM generating response : closing stream completed");
  }

  /**
   * Unchecked carrier for a GviError, raised from inside handler callbacks that cannot declare
   * checked exceptions.
   */
  static class TunneledException extends RuntimeException {
    final GviError error;
    TunneledException(GviError error) {
      this.error = error;
    }
  }
}
