/*
 * Converts mail between JavaMail messages and BEmail objects. fromMessage walks the message
 * content recursively through extractContent, using the first part found as the body and any later
 * parts as attachments. It drops parts whose content type is missing from a TypeMapper.properties
 * table, which is loaded lazily and cached. toMessage builds a single-part message when there are
 * no attachments and a multipart one otherwise. In both cases getDataHandler chooses the content
 * and its transfer encoding. CustomMimeMessage takes the Message-ID from the email's own header
 * when it has one.
 */
package com.tridium.email;

import com.tridium.activation.DataHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.email.BBlobPart;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BEmailHeader;
import javax.baja.email.BEmailPart;
import javax.baja.email.BTextPart;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The class is declared abstract and holds only static members, so it serves as a helper that is
 * never instantiated.
 */
public abstract class EmailUtil
{
  public static BEmail fromMessage(Message msg, boolean ignoreAttachments)
    throws Exception
  {
    BEmail mail = new BEmail();

    // The cast assumes every sender address is an InternetAddress, and only the first sender is
    // kept.
    InternetAddress[] from = (InternetAddress[])msg.getFrom();
    if (from != null)
    {
      mail.setFrom(BEmailAddress.make(str(from[0].getAddress()), str(from[0].getPersonal())));
    }
    // Only TO recipients are read, so a message's CC addresses do not appear in the fields of the
    // result.
    mail.setTo(makeRecipients(msg.getRecipients(Message.RecipientType.TO)));

    Date date = msg.getSentDate();
    if (date != null)
      mail.setDate(BAbsTime.make(date.getTime()));

    mail.setSubject(str(msg.getSubject()));

    List<BEmailPart> list = new ArrayList<>();
    // The top-level content gets an empty filename and the message's own content type.
    EmailUtil.extractContent(list, msg.getContent(), "", msg.getContentType(), ignoreAttachments);
    BEmailPart[] parts = list.toArray(new BEmailPart[list.size()]);
    if (parts.length > 0)
    {
      mail.setBody(parts[0]);
    }
    // With ignoreAttachments set, extractContent stops after the first part, so this loop is also
    // skipped by its own test.
    if (ignoreAttachments == false && parts.length > 1)
    {
      for (int i = 1; i < parts.length; ++i)
        mail.getAttachments().add(null, parts[i]);
    }

    // Every header is copied, including From, To and Subject, and toMessage skips these through
    // BUILT_HEADERS when it rebuilds a message.
    Enumeration<Header> headers = msg.getAllHeaders();
    while (headers.hasMoreElements())
    {
      Header header = headers.nextElement();
      mail.getHeaders().addHeader(header.getName(), header.getValue());
    }

    return mail;
  }

  /**
   * Overrides Message-ID generation so that a Message-ID header stored on the BEmail seeds the ID
   * that is sent.
   */
  private static class CustomMimeMessage
    extends MimeMessage
  {
    public CustomMimeMessage(BEmail mail, Session session)
    {
      super(session);
      this.mail = mail;
    }

    @Override
    protected void updateMessageID() throws MessagingException
    {
      BEmailHeader[] headers = mail.getHeaders().getHeader("Message-ID");
      if (headers.length > 0)
      {
        // If the session cannot give a local address, a fixed placeholder suffix is used instead.
        InternetAddress addr = InternetAddress.getLocalAddress(session);

        String suffix;
        if (addr != null)
        {
          suffix = addr.getAddress();
        }
        else
        {
          suffix = "user@localhost";
        }
        StringBuilder headerBuffer = new StringBuilder();
        headerBuffer.append("<");
        headerBuffer.append(headers[0].getValue());
        headerBuffer.append(".");
        headerBuffer.append(suffix);
        headerBuffer.append("." + System.currentTimeMillis());
        headerBuffer.append(">");
        setHeader("Message-ID", headerBuffer.toString());
      }
      else
      {
        // Without a stored header, JavaMail generates the ID in its usual way.
        super.updateMessageID();
      }
    }

    BEmail mail;
  }

  public static MimeMessage toMessage(BEmail mail, Session session)
    throws Exception
  {
    MimeMessage msg = new CustomMimeMessage(mail, session);

    // The sender is always set from the BEmail's from address, with its personal name.
    msg.setFrom(new InternetAddress(mail.getFrom().getAddress(), mail.getFrom().getPersonal()));
    msg.addRecipients(Message.RecipientType.TO, addr(mail.getTo().getAddresses()));
    msg.addRecipients(Message.RecipientType.CC, addr(mail.getCc().getAddresses()));
    msg.addRecipients(Message.RecipientType.BCC, addr(mail.getBcc().getAddresses()));
    // The subject is encoded as utf-8, so non-ASCII subjects survive.
    msg.setSubject(mail.getSubject(), CHARSET);
    // A null date is replaced by the current time, so every built message carries a sent date.
    if (!mail.getDate().isNull())
       msg.setSentDate(new Date(mail.getDate().getMillis()));
    else
       msg.setSentDate(new Date(BAbsTime.now().getMillis()));

    BEmailPart[] att = mail.getAttachments().getParts();
    // Without attachments, the body becomes the whole message content instead of the first part of
    // a multipart.
    if (att.length == 0)
    {
      DataHandler dataHandler = getDataHandler(mail.getBody());
      if(dataHandler != null)
      {
        // binary content, make sure we use the Content-Transfer-Encoding
        // that is most suitable for binary data
        if(dataHandler instanceof BlobDataHandler)
        {
          msg.setHeader("Content-Transfer-Encoding", "base64");
        }
        else
        {
          msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
        }

        msg.setDataHandler(dataHandler);
      }
      else if (mail.getBody().getMimeType().startsWith("text/"))
      {
        // This branch is reached only for body types that getDataHandler does not handle, which
        // still must have a text mime type.
        msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
        msg.setText(mail.getBody().toString(), CHARSET);
      }
      else
      {
        // A body that is neither a text nor a blob part and has no text/ type cannot be sent and
        // stops the build.
        throw new IllegalArgumentException("Unsupported mime type: " + mail.getBody().getMimeType());
      }
    }
    else
    {
      // The body and each attachment are wrapped in their own MimeBodyPart, with the body added
      // first.
      MimeMultipart multipart = new MimeMultipart();

      MimeBodyPart part = new MimeBodyPart();

      DataHandler dataHandler = getDataHandler(mail.getBody());

      if(dataHandler != null)
      {
        if(dataHandler instanceof BlobDataHandler)
        {
          part.setHeader("Content-Transfer-Encoding", "base64");
        }
        else
        {
          part.setHeader("Content-Transfer-Encoding", "quoted-printable");
        }

        part.setDataHandler(dataHandler);
      }
      else if(mail.getBody().getMimeType().startsWith("text/"))
      {
        part.setHeader("Content-Transfer-Encoding", "quoted-printable");
        part.setText(mail.getBody().toString(), CHARSET);
      }
      else
      {
        throw new IllegalArgumentException("Unsupported mime type: " + mail.getBody().getMimeType());
      }

      // The body goes in first, so fromMessage on the result reads it back as the body.
      multipart.addBodyPart(part);

      for(int i = 0; i < att.length; i++)
      {
        part = new MimeBodyPart();

        // Each attachment keeps its file name, and the encoding rules match the body's, so an
        // unsupported type throws here too.
        part.setFileName(att[i].getFileName());
        String mimeType = att[i].getMimeType();

        dataHandler = getDataHandler(att[i]);

        if(dataHandler != null)
        {
          // binary content, make sure we use the Content-Transfer-Encoding
          // that is most suitable for binary data
          if(dataHandler instanceof BlobDataHandler)
          {
            part.setHeader("Content-Transfer-Encoding", "base64");
          }
          else
          {
            part.setHeader("Content-Transfer-Encoding", "quoted-printable");
          }

          part.setDataHandler(dataHandler);
        }
        else if(mimeType.startsWith("text/"))
        {
          part.setHeader("Content-Transfer-Encoding", "quoted-printable");
          part.setText(att[i].toString(), CHARSET);
        }
        else
        {
          throw new IllegalArgumentException("Unsupported mime type: " + mimeType);
        }

        multipart.addBodyPart(part);
      }

      msg.setContent(multipart);
    }

    // The other headers are appended with addHeader. Those that the lines above build, which an
    // email read by fromMessage also carries, are not added a second time.
    BEmailHeader[] headers = mail.getHeaders().getHeaders();
    // Remaining stored headers are appended with addHeader, so repeated names such as Received
    // stay as separate entries.
    for (int i = 0; i < headers.length; ++i)
    {
      // The comparison lowercases with the English locale, so "Subject" and "SUBJECT" are both
      // skipped.
      if (!BUILT_HEADERS.contains(headers[i].getHeaderName().toLowerCase(Locale.ENGLISH)))
        msg.addHeader(headers[i].getHeaderName(), headers[i].getValue());
    }

    return msg;
  }

  /**
   * Returns a handler only for text and blob parts. Callers read null as a cue to check for a
   * text/ mime type themselves.
   */
  private static DataHandler getDataHandler(BEmailPart emailPart)
  {
    if(emailPart instanceof BTextPart)
    {
      String text = ((BTextPart)emailPart).getText();
      // The charset is appended to the declared type in place of any it names, for example
      // "text/plain" becomes "text/plain;charset=utf-8", to match the bytes writeTo produces.
      return new TextDataHandler(text, emailPart.getMimeType().replaceAll("(?i);\\s*charset=[^;]*", "") + ";charset=" + CHARSET);
    }
    if(emailPart instanceof BBlobPart)
    {
      // The blob's bytes are copied into the handler, so the part and the message do not share an
      // array.
      byte[] data = ((BBlobPart)emailPart).getBlob().copyBytes();
      return new BlobDataHandler(data, emailPart.getMimeType());
    }
    return null;
  }

  /**
   * Writes its string as utf-8 bytes, matching the charset that getDataHandler adds to its type.
   */
  private static class TextDataHandler extends DataHandler
  {
    public TextDataHandler(String data, String mimeType)
    {
      super(data, mimeType);
    }
    public void writeTo(OutputStream out) throws IOException
    {
      byte[] data = ((String)getContent()).getBytes(CHARSET);
      out.write(data);
    }
  }

  /**
   * Writes the raw byte array unchanged, and callers give such content base64 transfer encoding.
   */
  private static class BlobDataHandler extends DataHandler
  {
    public BlobDataHandler(byte[] data, String mimeType)
    {
      super(data, mimeType);
    }
    public void writeTo(OutputStream out) throws IOException
    {
      out.write((byte[])getContent());
    }
  }

  /**
   * Builds one InternetAddress per entry in the same order, and an empty input gives an empty
   * array.
   */
  private static InternetAddress[] addr(BEmailAddress[] email)
    throws Exception
  {
    InternetAddress[] internet = new InternetAddress[email.length];
    for (int i=0; i<email.length; ++i)
      internet[i] = new InternetAddress(email[i].getAddress(), email[i].getPersonal());
    return internet;
  }

  /**
   * Nested parts pass no mime type, so their text parts fall back to the BTextPart constructor's
   * default type.
   */
  private static void extractContent(List<BEmailPart> list, Object content, String filename, boolean ignoreAttachment)
    throws Exception
  {
    extractContent(list, content, filename, null, ignoreAttachment);
  }

  private static void extractContent(List<BEmailPart> list, Object content, String filename, String mimeType, boolean ignoreAttachment)
    throws Exception
  {
    // Once one part has been collected, every later call returns at once, so ignoring attachments
    // keeps only the first part found in document order.
    if (ignoreAttachment == true && list.size() > 0)
    {
      //the actual message was already extracted.
      //This must be one of the attachments
      return;
    }

    // Only top-level text receives the message's content type, and text from nested parts uses the
    // two-argument constructor.
    if (content instanceof String)
    {
      if (mimeType == null)
        list.add(new BTextPart(str(filename), (String)content));
      else
        list.add(new BTextPart(str(filename), (String)content, mimeType));
    }
    else if (content instanceof InputStream)
    {
      // Stream content is read to the end in 1024-byte chunks and becomes a blob part given no
      // mime type.
      InputStream in = (InputStream)content;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[1024];
      for (int n=in.read(b); n != -1; n=in.read(b))
        out.write(b, 0, n);
      list.add(new BBlobPart(str(filename), BBlob.make(out.toByteArray())));
    }
    else if (content instanceof MimeMultipart)
    {
      MimeMultipart body = (MimeMultipart)content;
      for (int i=0; i<body.getCount(); ++i)
      {
        // Each part's content type is checked before its content is fetched, so unsupported parts
        // are never decoded.
        MimeBodyPart part = (MimeBodyPart)body.getBodyPart(i);
        String contentType = part.getContentType();
        if (!isContentTypeSupported(contentType))
        {
          LOG.log(Level.WARNING,
                  String.format("Content type '%s' not supported. Skipping email part.", contentType));
        }
        else
        {
          // Parts recurse here, so a nested multipart is walked depth-first and its leaves join
          // the same flat list.
          EmailUtil.extractContent(list, part.getContent(), part.getFileName(), ignoreAttachment);
        }
      }
    }
    else
    {
      // Content that is neither a string, a stream nor a multipart aborts the conversion.
      throw new IllegalStateException("Could not decode message content of type " + content.getClass().getName());
    }
  }

  /**
   * A null array, meaning the header is absent, maps to the default empty list.
   */
  private static BEmailAddressList makeRecipients(Address[] arr)
  {
    if (arr == null) return BEmailAddressList.DEFAULT;

    InternetAddress[] addr = (InternetAddress[])arr;
    BEmailAddress[] res = new BEmailAddress[addr.length];
    for (int i=0; i<addr.length; ++i)
      res[i] = BEmailAddress.make(str(addr[i].getAddress()), str(addr[i].getPersonal()));

    return BEmailAddressList.make(res);
  }

  /**
   * Turns null into "", so optional fields such as a personal name never store null.
   */
  private static String str(String s) { return (s == null) ? "" : s; }

  private static boolean isContentTypeSupported(String contentType)
  {
    if (contentType.contains(";"))
    {
      contentType = contentType.substring(0, contentType.indexOf(";"));
    }

    contentType = contentType.toLowerCase(Locale.ENGLISH);

    if (getTypeMappers().containsKey(contentType))
    {
      return true;
    }

    // A type with no slash has no wildcard form, so only an exact match, already tried, could
    // accept it.
    int separatorIndex = contentType.indexOf("/");
    if (separatorIndex < 0 || contentType.substring(separatorIndex).equals("*"))
    {
      return false;
    }

    contentType = contentType.substring(0, separatorIndex + 1) + "*";
    return getTypeMappers().containsKey(contentType);
  }

  /**
   * Loaded lazily without locking, and published only once read. The table is cached even when
   * loading fails, so a failed read is never retried.
   */
  private static Properties getTypeMappers()
  {
    if (typeMappers == null)
    {
      // The table is filled in a local variable and published only after loading, so readers never
      // see a partly loaded table.
      Properties mappers = new Properties();
      try
      {
        //Read the supported content types from the TypeMapper.properties file
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
          // The resource is found through the DataHandler class's loader, so the table comes from
          // the same archive as that class.
          try (final InputStream in = DataHandler.class.getClassLoader().getResourceAsStream("META-INF/TypeMapper.properties"))
          {
            mappers.load(in);
          }
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        // The stack trace is logged only at FINE, and the table stays empty, so every multipart
        // part is then skipped as unsupported.
        LOG.log(Level.WARNING, "An exception occurred while reading the TypeMapper file. Emails may not be processed properly. Cause is: " + e.getMessage(), LOG.isLoggable(Level.FINE) ? e.getException() : null);
      }
      typeMappers = mappers;
    }

    return typeMappers;
  }

  /**
   * Used both to encode text and as the charset that is declared, which keeps bytes and headers
   * consistent.
   */
  private static final String CHARSET = "utf-8";
  private static final Logger LOG = Logger.getLogger("email");
  /**
   * Volatile so a table published by one thread is fully visible to others once they read a
   * non-null value.
   */
  private static volatile Properties typeMappers = null;
  /**
   * Entries are lowercase to match the English-locale lowercasing applied before lookup.
   */
  private static final List<String> BUILT_HEADERS = Arrays.asList(
    "from", "to", "cc", "bcc", "subject", "date", "mime-version", "content-type", "content-transfer-encoding");
}
