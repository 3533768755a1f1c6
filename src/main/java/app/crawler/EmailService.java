/*
 * Reads stored e-mail settings by id and sends mail through the SMTP host and port from the
 * program's settings. The mail is plain text when there are no attachments and a multipart message
 * otherwise.
 */
package app.crawler;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

/**
 * E-mail deploy: the stored e-mail settings, and sending through the SMTP server in settings.
 */
public class EmailService {
	private final AppContext context;

	public EmailService(AppContext context) {
		this.context = context;
	}

	public EmailConfig getEmailConfig(Long id) {
		return (EmailConfig) context.getDataStore().getById(EmailConfig.class, id);
	}

	public void send(String body, String subject, String from, String[] cc, String[] to, List<Attachment> attachments)
			throws MessagingException {
		ConfigProvider config = context.getConfig();
		Properties props = new Properties();
		// Both keys must be set, since Properties rejects null values.
		props.put("mail.smtp.host", config.get("mail.smtp.host"));
		props.put("mail.smtp.port", config.get("mail.smtp.port"));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		// A null sender falls back to the mail.from setting.
		message.setFrom(new InternetAddress(from != null ? from : config.get("mail.from")));
		// to must not be null, and blank addresses are skipped; cc may be null.
		for (String address : to) {
			if (!address.trim().isEmpty()) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
			}
		}
		if (cc != null) {
			for (String address : cc) {
				if (!address.trim().isEmpty()) {
					message.addRecipient(Message.RecipientType.CC, new InternetAddress(address.trim()));
				}
			}
		}
		// Subject and text are encoded as UTF-8, and a null body is sent as empty text.
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		if (body == null) {
			body = "";
		}
		if (attachments == null || attachments.isEmpty()) {
			message.setText(body, "UTF-8");
		} else {
			// The body comes first as a text part, then one part per attachment, typed
			// application/octet-stream when the attachment gives no type.
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			multipart.addBodyPart(text);
			for (Attachment attachment : attachments) {
				String type = attachment.getContentType() != null ? attachment.getContentType() : "application/octet-stream";
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), type)));
				part.setFileName(attachment.getFileName());
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
		}
		// Transport.send connects, sends and closes, and any MessagingException goes to the
		// caller.
		Transport.send(message);
	}
}
