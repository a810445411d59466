/*
 * Holds one queued email's subject, body and addresses, plus the EmailSender that created it,
 * until that sender's thread delivers it.
 */
package fenvira.alert;

class EmailTask {
	public String subject = null;
	public String body = null;
	public String recipient = null;
	public String cc = null;
	public String bcc = null;
	final EmailSender owner;
	
	public EmailTask(EmailSender owner, String subject, String body, String receiver, String cc, String bcc) {
		super();
		
		this.owner = owner;
		this.subject = subject;
		this.body = body;
		this.recipient = receiver;
		this.cc = cc;
		this.bcc = bcc;
	}			
}
