package fenvira.alert;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import nxd.util.CommonUtil;

import lombok.SneakyThrows;

/**
 * Sends one HTML email through the alert SMTP server. The encryption type is one of the
 * EmailConfig.ENC_TYPE_* values; port 0 means the usual port for it. The server is asked to
 * authenticate only when a user is set. Failures are thrown to the caller.
 */
public class SmtpClient {
	private String host = null;
	private int port = 0;
	private int encType = 0;
	private String user = null;
	private String passwd = null;

	public SmtpClient(String host, int port, int encType, String user, String passwd) {
		this.host = host;
		this.port = port;
		this.encType = encType;
		// send calls user.contains, so this must yield a non-null user.
		this.user = CommonUtil.toStr(user);
		this.passwd = CommonUtil.toStr(passwd);
	}

	public void send(String subject, String htmlBody, String to, String cc) {
		send(subject, htmlBody, to, cc, "");
	}

	/**
	 * to, cc and bcc may each hold several comma-separated addresses; cc and bcc may be empty.
	 */
	@SneakyThrows
	public void send(String subject, String htmlBody, String to, String cc, String bcc) {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		if (encType == EmailConfig.ENC_TYPE_SSL) {
			props.put("mail.smtp.ssl.enable", "true");
		} else if (encType == EmailConfig.ENC_TYPE_TLS) {
			// With starttls.required, sending fails instead of going on in plain text when the
			// server offers no STARTTLS.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		if (port == 0) {
			// This writes the field, so the chosen port also applies to later sends on this
			// client. Example: SSL gives 465, TLS gives 587, and any other type gives 25.
			port = (encType == EmailConfig.ENC_TYPE_SSL) ? 465 : (encType == EmailConfig.ENC_TYPE_TLS) ? 587 : 25;
		}
		props.put("mail.smtp.port", String.valueOf(port));
		boolean auth = CommonUtil.isNotEmpty(user);
		props.put("mail.smtp.auth", String.valueOf(auth));

		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		// No caller names a sender: the SMTP user when it is an address, otherwise the admin address.
		msg.setFrom(new InternetAddress(user.contains("@") ? user : EmailConfig.getInstance().adminEmail));
		// A malformed address list makes parse throw. SneakyThrows passes the exception on to the
		// caller undeclared.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (CommonUtil.isNotEmpty(cc)) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (CommonUtil.isNotEmpty(bcc)) {
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		msg.setSubject(subject, "UTF-8");
		msg.setContent(htmlBody, "text/html; charset=UTF-8");

		if (auth) {
			// Credentials are passed only when a user is set, which matches mail.smtp.auth above.
			Transport.send(msg, user, passwd);
		} else {
			Transport.send(msg);
		}
	}
}
