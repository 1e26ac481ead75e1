/*
 * Exercises the Java inference engine over an empty bundle file in a temporary folder; the tests
 * expect the engine to echo the words of the last chat message back as tokens. The engine helper
 * builds options from that file and an optional context size. recording wraps a token callback so
 * that each token, its final flag, the stats and the stop reason land in this class's fields
 * before the extra callback runs. The tests then check streaming, the context limit, stopping from
 * inside a callback, validation, token counting and load failures.
 */
package ai.liquid.inference_engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineTest {
  /**
   * A fresh folder for each test, deleted afterwards; newFile fails if the name already exists, so
   * a test may create model.bundle only once.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Filled by recording in callback order, one entry per streamed token.
   */
  private final List<String> tokens = new ArrayList<>();
  /**
   * Runs parallel to tokens: the flag at an index belongs to the token at the same index.
   */
  private final List<Boolean> finals = new ArrayList<>();
  /**
   * Set by the stats callback; it stays null if the engine never reports stats.
   */
  private GenerationStats stats;
  private GenerationStopReason reason;

  /**
   * A null contextSize becomes an empty Optional, which leaves the engine's default; the generate
   * test reads that default back as a maxSeqLen of 2048.
   */
  private Engine engine(Integer contextSize) throws Exception {
    EngineOptions options = new EngineOptions(folder.newFile("model.bundle").getPath());
    options.contextSize = Optional.ofNullable(contextSize);
    return Engine.createFromOptions(options);
  }

  /**
   * Records the token before delegating to then, so a then that stops the engine still has its own
   * token counted.
   */
  private GenerateOptions recording(GenerateOptions.TokenCallback then) {
    GenerateOptions options = new GenerateOptions((token, isFinal) -> {
      tokens.add(token);
      finals.add(isFinal);
      then.onToken(token, isFinal);
    });
    options.statsCallback = Optional.of((stats, reason) -> {
      this.stats = stats;
      this.reason = reason;
    });
    return options;
  }

  private static Message message(String role, String text) {
    return new Message(role, List.of(new MessageContents.StringContent(text)));
  }

  /**
   * Five words across two messages (Be, brief., hello, there, world) give the five prompt tokens
   * asserted below, and the user message's three words are streamed back.
   */
  private final List<Message> chat = List.of(message("system", "Be brief."), message("user", "hello there world"));

  @Test
  public void createsFromABundleFileAndClosesTwice() throws Exception {
    Engine engine = engine(null);
    // The model id is the bundle's file name, not its full path.
    assertEquals("model.bundle", engine.getModelId());
    // A second close must not throw.
    engine.close();
    engine.close();
  }

  @Test
  public void generateStreamsTheLastMessageAndReportsStatsAndState() throws Exception {
    try (Engine engine = engine(null)) {
      engine.generate(chat, recording((token, isFinal) -> {}));
      assertEquals(List.of("hello", " there", " world"), tokens);
      assertEquals(List.of(false, false, true), finals);
      assertEquals(GenerationStopReason.Eos, reason);
      // 5 prompt tokens plus 3 generated tokens give the curPos of 8 checked below.
      assertEquals(5, stats.numPromptTokens);
      assertEquals(3, stats.numGeneratedTokens);
      assertTrue(stats.tokensPerSecond > 0);
      EngineState state = engine.getState();
      assertEquals(8, state.curPos);
      assertEquals(2048, state.maxSeqLen);
    }
  }

  @Test
  public void generateForPromptStopsAtNPredict() throws Exception {
    try (Engine engine = engine(null)) {
      GenerateOptions options = recording((token, isFinal) -> {});
      options.nPredict = Optional.of(2);
      // With nPredict 2 the second token is flagged final, and the stop reason is still Eos, not
      // Interrupted.
      engine.generateForPrompt("one two three", options);
      assertEquals(List.of("one", " two"), tokens);
      assertEquals(List.of(false, true), finals);
      assertEquals(GenerationStopReason.Eos, reason);
    }
  }

  @Test
  public void stopFromTheTokenCallbackInterrupts() throws Exception {
    try (Engine engine = engine(null)) {
      engine.generate(chat, recording((token, isFinal) -> {
        try {
          // stop is called inside the first token's callback; the checked exception is rethrown
          // unchecked because the lambda can't declare it.
          engine.stop();
        } catch (Exceptions.EngineException e) {
          throw new RuntimeException(e);
        }
      }));
      // Only the token that triggered stop is delivered, and the stats still count it as
      // generated.
      assertEquals(List.of("hello"), tokens);
      assertEquals(GenerationStopReason.Interrupted, reason);
      assertEquals(1, stats.numGeneratedTokens);
    }
  }

  @Test
  public void aPromptLongerThanTheContextGeneratesNothing() throws Exception {
    // A context of 4 is smaller than the 5 prompt tokens, so nothing streams and the stop reason
    // is ExceedContextWindow.
    try (Engine engine = engine(4)) {
      engine.generate(chat, recording((token, isFinal) -> {}));
      assertEquals(List.of(), tokens);
      assertEquals(GenerationStopReason.ExceedContextWindow, reason);
    }
  }

  @Test
  public void validateNamesTheWrongMessage() throws Exception {
    try (Engine engine = engine(null)) {
      assertEquals(Optional.empty(), engine.validate(chat));
      // Indices are zero-based: the message with empty content is the second one, so it is named
      // message 1.
      assertEquals(Optional.of("message 1 has no content"),
          engine.validate(List.of(message("user", "hi"), new Message("user", List.of()))));
      // An empty chat is invalid too, although it has no message to name.
      assertTrue(engine.validate(List.of()).isPresent());
    }
  }

  @Test
  public void promptTokensCountWordsAndTheBosToken() throws Exception {
    try (Engine engine = engine(null)) {
      assertEquals(5, engine.getPromptTokensSize(chat, false));
      // Asking for the BOS token adds one to the count, so 5 becomes 6.
      assertEquals(6, engine.getPromptTokensSize(chat, true));
    }
  }

  @Test
  public void compatibilityIdIsThisMachinesArchitecture() {
    // The JVM reports amd64 where the bundle id uses x86_64; other architectures are compared as
    // the JVM reports them.
    String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
    assertArrayEquals(new String[] {arch}, Engine.getBundleCompatibilityIds());
  }

  @Test
  public void missingFilesFailToLoad() throws Exception {
    Exceptions.LoadErrorException missingBundle = assertThrows(Exceptions.LoadErrorException.class,
        () -> Engine.createFromOptions(new EngineOptions(folder.getRoot() + "/absent.bundle")));
    // The load error names the option whose file is missing: bundlePath here and mmprojPath below.
    assertTrue(missingBundle.getMessage().contains("bundlePath"));
    EngineOptions options = new EngineOptions(folder.newFile("model.bundle").getPath());
    // The bundle exists this time, so the failure can only come from the projector path.
    options.mmprojPath = Optional.of(folder.getRoot() + "/absent.mmproj");
    Exceptions.LoadErrorException missingProjector =
        assertThrows(Exceptions.LoadErrorException.class, () -> Engine.createFromOptions(options));
    assertTrue(missingProjector.getMessage().contains("mmprojPath"));
  }
}
