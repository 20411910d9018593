package tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * 以 SMTP 寄送 HTML 郵件 (UTF-8), 可附加檔案
 */
public class Mailer {
	private String host;
	private int port = 25; // SMTP 預設埠號
	private String uid;
	private String pwd;
	private String from;
	private String fromname;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String content;
	private ArrayList<File> attachments = new ArrayList<File>();

	public Mailer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public Mailer(String host) {
		this.host = host;
	}

	public void setAuthority(String uid, String pwd) {
		this.uid = uid;
		this.pwd = pwd;
	}

	public void setFrom(String address, String name) {
		this.from = address;
		this.fromname = name;
	}

	/**
	 * cc, bcc 可為 null
	 */
	public void setTo(String to, String cc, String bcc) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
	}

	public void setMailcontent(String subject, String content) {
		this.subject = subject;
		this.content = content;
	}

	/**
	 * 附加檔案 (File), 以檔名附加
	 */
	public void addAttachment(Object attachment) {
		attachments.add((File) attachment);
	}

	public void send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(uid != null));
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from, fromname, "utf-8"));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null)
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		if (bcc != null)
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		msg.setSubject(subject, "utf-8");

		Multipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(content, "text/html; charset=utf-8");
		mp.addBodyPart(body);
		for (File file : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(file);
			part.setFileName(file.getName());
			mp.addBodyPart(part);
		}
		msg.setContent(mp);

		Transport.send(msg, uid, pwd);
	}
}
