/*
 * Sends one email per call through JavaMail over SMTP, using SSL on port 465 and password login.
 * The message is built on the calling thread, and its reply-to address and body shape depend on
 * the subject. An Issue reported mail becomes a multipart that carries the daily log file MyLogger
 * maintains. Delivery runs on a new thread, and its outcome is logged and, for most subjects,
 * shown as a toast through the main looper.
 */
package net.cydelor.bestvpn.domain_layer

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import javax.activation.CommandMap
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.activation.MailcapCommandMap
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

import net.cydelor.bestvpn.AppVar

object EMails {
    fun sendEmail(receiverEmail: String, subject: String, message: String) {
        try {
            // System.getProperties() is the JVM-wide property set, so these SMTP settings stay in
            // place for the whole process.
            val properties = System.getProperties()
            properties["mail.smtp.host"] = "smtp.gmail.com"
            properties["mail.smtp.port"] = "465"
            properties["mail.smtp.ssl.enable"] = "true"
            properties["mail.smtp.starttls.enable"] = "false"
            properties["mail.smtp.auth"] = "true"

            // A new session is made on each call, and its authenticator supplies the sender
            // credentials when the server asks for login.
            val session: Session = Session.getInstance(properties, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication("sender@company.example",
                        "SMTP_PASSWORD_PLACEHOLDER")
                }
            })
            val mimeMessage = MimeMessage(session)
            mimeMessage.setFrom(InternetAddress("contact@company.example"))
            mimeMessage.addRecipient(Message.RecipientType.TO, InternetAddress(receiverEmail))

            // Request and Issue reported send replies to the subscriber only when one is logged
            // in. Password and verification mails send them back to the contact address that is
            // also the sender. Any other subject sets no reply-to.
            when (subject) {
                "Request", "Issue reported" -> {
                    if (AppVar.subscriberLogged)
                        mimeMessage.replyTo = arrayOf(InternetAddress(AppVar.subscriberMail))
                }
                "Your password", "Email address verification" ->
                    mimeMessage.replyTo = arrayOf(InternetAddress("contact@company.example"))
            }

            mimeMessage.subject = subject

            if (subject == "Issue reported") {
                // Registering these handlers on the default command map lets JavaMail find content
                // handlers for the text and multipart parts built below.
                val mc: MailcapCommandMap = CommandMap.getDefaultCommandMap() as MailcapCommandMap
                mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html")
                mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml")
                mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain")
                mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed")
                mc.addMailcap("message/rfc822;; x-java-content- handler=com.sun.mail.handlers.message_rfc822")

                // Three parts are built: the message as plain UTF-8 text, an empty HTML part, and
                // the daily log file attached under its own name.
                mimeMessage.setContent(
                    MimeMultipart("mixed").apply {
                        addBodyPart(
                            MimeBodyPart().apply {
                                setText(message, "utf-8")
                            }
                        )
                        addBodyPart(
                            MimeBodyPart().apply {
                                setText("", "utf-8", "html")
                            }
                        )
                        addBodyPart(
                            MimeBodyPart().apply {
                                // AppVar.dailyLogFile and its name hold the values MyLogger set on
                                // its most recent write, so the attachment is the log of the last
                                // date that logged anything.
                                dataHandler = DataHandler(FileDataSource(AppVar.dailyLogFile))
                                fileName = AppVar.dailyLogFilename
                            }
                        )
                    }
                )
            } else {
                // Every other subject gets a single plain-text body.
                mimeMessage.setText(message)
            }

            // Sent on this thread. The success log and toast run on the main thread once the mail
            // is delivered, a send failure's log and toast in its place.
            Thread(Runnable {
                try {
                    // Runs on the worker thread started below, so the network send does not block
                    // the caller.
                    Transport.send(mimeMessage)
                } catch (e: MessagingException) {
                    e.printStackTrace()
                    // Toasts must be shown from the main thread, so the failure report is posted
                    // to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        MyLogger.e("Main Thread | Error occurred $e")
                        Toast.makeText(AppVar.myAppContext, "Error occurred $e", Toast.LENGTH_SHORT).show()
                    }
                    // Returning here skips the success report below.
                    return@Runnable
                }
                Handler(Looper.getMainLooper()).post {
                    MyLogger.i("Main Thread | Mail sent successfully!")

                    // "User coins data conciliation" shows no toast. The catch blocks below cover only
                    // errors raised while building the message.
                    if (subject == "Your password" || subject == "Email address verification") {
                        Toast.makeText(AppVar.myAppContext, "Mail sent successfully!",
                            Toast.LENGTH_SHORT).show()
                    } else if (subject != "User coins data conciliation") {
                        Toast.makeText(AppVar.myAppContext,
                            "Mail sent successfully to our support team!", Toast.LENGTH_SHORT).show()
                    }
                }
            }).start()
        } catch (e: AddressException) {
            // AddressException extends MessagingException, so a malformed receiver or subscriber
            // address is caught here before the general clause. Both clauses show their toast on
            // the calling thread.
            MyLogger.e("Main Thread | Error occurred $e")
            Toast.makeText(AppVar.myAppContext, "Error occurred $e", Toast.LENGTH_SHORT).show()
        } catch (e: MessagingException) {
            MyLogger.e("Main Thread | Error occurred $e")
            Toast.makeText(AppVar.myAppContext, "Error occurred $e", Toast.LENGTH_SHORT).show()
        }
    }
}
