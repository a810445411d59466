/*
 * Sends alert emails over SMTP, either through a queue served by a background thread or directly
 * on the caller's thread. enqueueEmail and enqueueAlertEmail put an EmailTask on a bounded queue.
 * run takes tasks one by one and hands them to deliverQueuedEmail, which builds a new SmtpClient
 * from the shared EmailConfig and puts the application name in front of the subject. sendTestEmail
 * and sendEmail skip the queue and send right away. Queued mail is delivered only after start()
 * has been called on the single instance.
 */
package fenvira.alert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nxd.config.AppBranding;
import nxd.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender extends Thread {
	private static EmailSender instance = null;
	private Logger logger = null;
	private EmailConfig alertConfig = null;
	private BlockingQueue<EmailTask> emailQueue = null;
	private AppBranding serverInfo = null;
	
	private EmailSender() {
		logger = LoggerFactory.getLogger(getClass());
		alertConfig = EmailConfig.getInstance(); 
		// Holds at most 1024 tasks. When the queue is full, add throws IllegalStateException;
		// enqueueEmail catches it and logs it, so the email is dropped and the caller is not
		// blocked.
		emailQueue = new ArrayBlockingQueue<EmailTask>(1024);
		serverInfo = AppBranding.getInstance();
	}
	
	public static EmailSender getInstance() {
		if (instance == null)
			instance = new EmailSender();
		
		return instance;
	}
	
	private void deliverQueuedEmail(EmailTask post) {
		// Configuration is checked at delivery time, not when the task is queued, so a task queued
		// before the setup was cleared is discarded here with a log line.
		if (alertConfig.isConfigured() == false) {
			logger.info("PostBox.sendEmail, An email discarded as the alert email setup inactive! - {}.", post.subject);
			return;
		}
		
		SmtpClient sender = new SmtpClient(alertConfig.smtpHost, alertConfig.smtpPort, alertConfig.smtpEncType, alertConfig.smtpUser, alertConfig.smtpPasswd);
		// For example, an app name "MyApp" and a task subject "Master node down!" give the subject
		// "MyApp, Master node down!".
		String subject = serverInfo.getAppName() + ", " + post.subject;
		
		try {
			sender.send(subject, post.body, post.recipient, post.cc, post.bcc);
			logger.info("PostBox.sendEmail, An alert email has been sent, {}.", post.subject);
				
			return;
		} catch (Exception ex) {
			logger.error("PostBox.sendEmail, {}", ex.toString());
		}
	}
		
	public void enqueueEmail(String subject, String body, String receiver, String cc, String bcc) {
		try {
			emailQueue.add(new EmailTask(this, subject, body, receiver, cc, bcc));
			
			logger.info("PostBox.addEmail, An email added, {}", subject);
		} catch (Exception ex) {
			logger.error("PostBox.addEmail, {}", ex.toString());
		}
	}
	
	public void send(String subject, String body, String receiver, String cc, String bcc) { enqueueEmail(subject, body, receiver, cc, bcc); }

	public void enqueueAlertEmail(String subject, String body) {
		// The admin address is both recipient and cc, and adminCc goes in the bcc slot, following
		// the order (receiver, cc, bcc).
		enqueueEmail(subject, body, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
	}
		
	/**
	 * Reloads the settings from the database first, so the test uses what was saved last. It sends
	 * synchronously and rethrows any failure so the caller can report it.
	 */
	public void sendTestEmail() {
		alertConfig.load();
	
		final String subject = "Test email for alert email setup.";
		final String body = "This is a test email.";
		final String subj = serverInfo.getAppName() + ", " + subject;
	
		final SmtpClient sender = new SmtpClient(alertConfig.smtpHost, alertConfig.smtpPort, alertConfig.smtpEncType, alertConfig.smtpUser, alertConfig.smtpPasswd);
	
		try {
			sender.send(subj, body, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
			logger.info("PostBox.test, A test email has been sent.");
		} catch (Exception ex) {
			String exStr = ex.toString();
			if (CommonUtil.isEmpty(exStr) == true)
				exStr = ex.toString();
			
			logger.error("PostBox.test, {}", exStr);
			throw ex;
		}
	}
	
	/**
	 * Returns false for an empty subject or a failed send, and true only when send returned
	 * without throwing. An empty receiver falls back to the admin address, which is also passed as
	 * the fourth argument.
	 */
	public boolean sendEmail(String subject, String body, String receiver) {
		if (CommonUtil.isEmpty(subject) == true) {
			logger.error("PostBox.sendEmail, Empty subject.");
			return(false);
		}
				
		final String subj = serverInfo.getAppName() + ", " + subject;
		final SmtpClient sender = new SmtpClient(alertConfig.smtpHost, alertConfig.smtpPort, alertConfig.smtpEncType, alertConfig.smtpUser, alertConfig.smtpPasswd);
		
		if (CommonUtil.isEmpty(receiver) == true)
			receiver = alertConfig.adminEmail;
		
		try {
			sender.send(subj, body, receiver, alertConfig.adminEmail);
			logger.info("PostBox.sendEmail, An email has been sent, {}.", subj);
		} catch (Exception ex) {
			logger.error("PostBox.sendEmail, {}", ex.toString());
			return(false);
		}
		
		return(true);	
	}

	public boolean send(String subject, String body, String receiver) { return sendEmail(subject, body, receiver); }
			
	/**
	 * Loops forever; an interrupt during take() is caught and the loop goes on, so interrupting
	 * does not stop the thread.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				EmailTask post = emailQueue.take();
					
				deliverQueuedEmail(post);
			} catch (InterruptedException ex) {}
		}
	}
	
	/**
	 * Sets the SMTP fields directly without calling load, starts the delivery thread, and queues
	 * one message to check the path end to end.
	 */
	public static void runTest(String[] args) {
		
		EmailConfig alertConfig = EmailConfig.getInstance();

		alertConfig.smtpHost = "smtp.gmail.com";
		alertConfig.smtpPort = 465;
		alertConfig.smtpUser = "alert.sender";
		alertConfig.smtpPasswd = "SMTP_PASSWORD_PLACEHOLDER";
		
		EmailSender postBox = EmailSender.getInstance();
		
		postBox.start();
			
		postBox.enqueueEmail("test", "body test", "alerts@mail.example", "alerts@mail.example", "");
	
	}
	
}
