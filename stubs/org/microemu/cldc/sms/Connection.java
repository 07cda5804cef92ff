package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * A STAND-IN for the device's paid SMS service, not a real SMS service: nothing is ever delivered.
 * MicroEmulator opens "sms://..." URLs by loading org.microemu.cldc.sms.Connection from the class
 * path and calling openConnection. microemu-jsr-120 2.0.3 holds a class of the same name whose
 * open() returns null; this one must come first on the class path (target/classes before that jar).
 *
 * It answers UNPAID: send() delivers nothing and throws an IOException, so GameCanvas.sendSms
 * returns false. Only test code sets {@link #paid} to true (then send() returns normally, still
 * delivering nothing); no setting, property or start option reads or sets it.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
	/** False unless a test sets it. */
	public static boolean paid = false;

	String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		SmsTextMessage message = new SmsTextMessage();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in does not receive messages");
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("SMS not sent: unpaid (stand-in for the paid SMS service)");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
