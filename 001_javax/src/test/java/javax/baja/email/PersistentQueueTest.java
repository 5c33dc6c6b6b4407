/*
 * Exercises an outgoing account with persistence switched on, where queued emails live as value
 * documents in a directory that the account's persistence ord names. Before each test, both
 * station home properties point into a JUnit temp directory, a GreenMail SMTP server starts, and
 * the account is built against its port. All tests but the last start the station, then send, poll
 * or toggle persistence. They then check the queue files on disk, the subjects GreenMail received
 * and the account's counters. The last test only round-trips a fully populated BEmail through
 * ValueDocEncoder and ValueDocDecoder.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.Flags;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentQueueTest
  extends EmailTestBase
{
  /**
   * Already has the "file:^^email/" form plus a 36-character id, so it matches the pattern the
   * migration test checks and is expected to survive station start unchanged.
   */
  private static final String DIR = "file:^^email/0123abcd-89ab-cdef-0123-456789abcdef";

  @TempDir
  Path home;

  private BOutgoingAccount account;

  @BeforeEach
  void persistentAccount()
  {
    // Both homes go into the per-test temp directory, set before the account is built and the
    // station started, so queue files from one test cannot be seen by another.
    System.setProperty("niagara.station.home", home.resolve("home").toString());
    System.setProperty("niagara.station.protectedHome", home.resolve("protected").toString());
    account = outgoing(startMail(ServerSetupTest.SMTP).getSmtp().getPort());
    account.setPersistent(true);
  }

  private File[] files()
  {
    // Resolves whatever the persistence ord currently is, so the result follows a migrated
    // directory; listFiles gives null when the directory does not exist, which becomes an empty
    // array so tests can assert a length of 0.
    File[] files = BFileSystem.INSTANCE.pathToLocalFile((FilePath)account.getPersistenceDirectory().parse()[0]).listFiles();
    return files == null ? new File[0] : files;
  }

  private String[] receivedSubjects() throws Exception
  {
    // getSubject declares a checked exception that a stream lambda cannot throw, so a message
    // whose subject cannot be read maps to null instead.
    return Arrays.stream(mail.getReceivedMessages()).map(m -> { try { return m.getSubject(); } catch (Exception e) { return null; } })
      .toArray(String[]::new);
  }

  @Test
  void queuedFilesAreSentOldestFirstAndDeleted() throws Exception
  {
    station.start();
    account.send(new BEmail("ann@localhost", "first", "1"));
    account.send(new BEmail("ann@localhost", "second", "2"));
    assertEquals(2, account.getQueueSize());
    File[] files = files();
    assertEquals(2, files.length);
    for (File f : files)
    {
      // File names do not reveal send order, so each file is decoded to learn which email it
      // holds.
      try (ValueDocDecoder d = new ValueDocDecoder(f))
      {
        // the file written last is made the oldest
        f.setLastModified(((BEmail)d.decodeDocument()).getSubject().equals("second") ? 1000 : 2000);
      }
    }
    // One poll drains the whole queue; the expected order below shows it goes by last-modified
    // time, not by the order of the send calls.
    account.poll();
    assertEquals(Arrays.asList("second", "first"), Arrays.asList(receivedSubjects()));
    assertEquals(0, files().length);
    assertEquals(0, account.getQueueSize());
    assertEquals(2, account.getNumberSent());
  }

  @Test
  void directoryIsMigratedToTheProtectedHomeOnStart()
  {
    station.start();
    String migrated = account.getPersistenceDirectory().toString();
    // A 36-character run of hex digits and dashes; the field is also made read-only and hidden
    // once migrated.
    assertTrue(migrated.matches("file:\\^\\^email/[0-9a-f-]{36}"), migrated);
    assertEquals(Flags.READONLY | Flags.HIDDEN, account.getFlags(BOutgoingAccount.persistenceDirectory));
  }

  @Test
  void migratedDirectoryInTheProtectedHomeIsKept()
  {
    account.setPersistenceDirectory(BOrd.make(DIR));
    station.start();
    assertEquals(DIR, account.getPersistenceDirectory().toString());
    // Set after start, a different ord is not kept: the assertion expects the migrated value to
    // stay.
    account.setPersistenceDirectory(BOrd.make("file:^other"));
    assertEquals(DIR, account.getPersistenceDirectory().toString());
  }

  @Test
  void oversizedFileIsDiscardedWithItsCause() throws Exception
  {
    // A limit of 1 that a 2000-character body is expected to exceed, so the file is queued but
    // refused at dequeue time.
    account.setMaxPersistedEmailSize(1);
    station.start();
    account.send(new BEmail("ann@localhost", "big", "x".repeat(2000)));
    // Captured before poll because the file is deleted and its name appears in the discard cause.
    String name = files()[0].getName();
    account.poll();
    assertEquals(0, mail.getReceivedMessages().length);
    assertEquals(0, files().length);
    assertEquals(1, account.getNumberDiscarded());
    Lexicon lex = Lexicon.make("email");
    // The cause is the dequeue-failure text, then ": ", then the size-limit text formatted with
    // the file name.
    assertEquals(lex.getText("email.outgoingAccount.dequeuePersistentFailure") + ": "
                   + lex.getText("email.outgoingAccount.discardEmail.sizeLimitReached", new Object[] { name }),
                 account.getLastDiscardCause());
  }

  @Test
  void switchingPersistentMovesTheQueue() throws Exception
  {
    account.setPersistent(false);
    station.start();
    account.send(new BEmail("ann@localhost", "moved", "1"));
    // Switching on mid-run writes the email that is already in memory to one file; switching off
    // at 130 takes it back and deletes the file, and the poll still delivers it.
    account.setPersistent(true);
    assertEquals(1, files().length);
    assertEquals(1, account.getQueueSize());
    account.setPersistent(false);
    assertEquals(0, files().length);
    account.poll();
    assertEquals(Arrays.asList("moved"), Arrays.asList(receivedSubjects()));
  }

  @Test
  void clearQueueDeletesTheFilesAndCountsThem()
  {
    station.start();
    account.send(new BEmail("ann@localhost", "a", "1"));
    account.send(new BEmail("ann@localhost", "b", "2"));
    account.clearQueue();
    assertEquals(0, files().length);
    assertEquals(2, account.getNumberDiscarded());
    assertEquals(0, account.getQueueSize());
  }

  @Test
  void undeletableFileIsRetriedAndNeverSentAgain() throws Exception
  {
    station.start();
    account.send(new BEmail("ann@localhost", "stuck", "1"));
    File stuck = files()[0];
    // Sets the Linux immutable flag; the test is skipped unless the flag really blocks deletion.
    assumeTrue(chattr("+i", stuck), "needs chattr to make a file undeletable");
    try
    {
      // The send succeeds but the file cannot be deleted, so it stays on disk.
      account.poll();
      assertEquals(1, mail.getReceivedMessages().length);
      assertTrue(stuck.exists());
      account.send(new BEmail("ann@localhost", "next", "2"));
      account.poll();
      // Two messages in total, with "stuck" only once, shows the surviving file is not resent on
      // the next poll.
      assertEquals(Arrays.asList("stuck", "next"), Arrays.asList(receivedSubjects()));
    }
    finally
    {
      // Cleared in finally so the temp directory can be removed even when an assertion fails.
      chattr("-i", stuck);
    }
    account.pollUndeletables();
    assertFalse(stuck.exists());
  }

  private static boolean chattr(String flag, File f) throws Exception
  {
    // True only when chattr exits with 0 and, for "+i", a probe delete fails; if the flag did not
    // take, that probe deletes the file and the result is false.
    return new ProcessBuilder("chattr", flag, f.getPath()).start().waitFor() == 0 && (flag.equals("-i") || !f.delete());
  }

  @Test
  void wholeEmailSurvivesTheDocument(@TempDir Path dir) throws Exception
  {
    BEmail email = new BEmail(BEmailAddressList.make("Ann <ann@localhost>, bob@localhost"), "Subject", "Body");
    email.setFrom(BEmailAddress.make("station@localhost", "Station"));
    email.setDate(BAbsTime.make(123456789L));
    email.setBody(new BTextPart("body.html", "<b>hi</b>", "text/html"));
    email.getAttachments().add(null, new BBlobPart("a.bin", BBlob.make(new byte[] { 0, 1, 2 })));
    email.getHeaders().addHeader("In-Reply-To", "alarm.1");
    File file = dir.resolve("email.xml").toFile();
    try (ValueDocEncoder e = new ValueDocEncoder(file)) { e.encodeDocument(email); }
    BEmail copy;
    try (ValueDocDecoder d = new ValueDocDecoder(file)) { copy = (BEmail)d.decodeDocument(); }

    assertEquals(email.getTo(), copy.getTo());
    assertEquals(email.getFrom(), copy.getFrom());
    assertEquals(email.getDate().getMillis(), copy.getDate().getMillis());
    assertEquals("text/html", copy.getBody().getMimeType());
    assertEquals("<b>hi</b>", copy.getBody().toString());
    assertArrayEquals(new byte[] { 0, 1, 2 }, ((BBlobPart)copy.getAttachments().getParts()[0]).getBlob().copyBytes());
    // Added as "In-Reply-To" but read back as "in-reply-to", so the check also expects header
    // lookup to ignore case.
    assertEquals("alarm.1", copy.getHeaders().getHeader("in-reply-to")[0].getValue());
  }
}
