import com.drasavo.DrasavoClient;
import com.drasavo.EmailAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends one basic e-mail with the API key given as the first argument and prints its reference id.
 */
public class SendEmail {

    public static void main(String[] args) throws Exception {
        // args[0] is the API key; with no argument this throws ArrayIndexOutOfBoundsException
        // before any request is made.
        DrasavoClient client = new DrasavoClient(args[0]);
        Map<String, Object> email = new HashMap<>();
        email.put("from", new EmailAddress("sender@example.com", "Example Sender"));
        email.put("to", List.of(new EmailAddress("alice@example.com"), new EmailAddress("bob@example.com")));
        email.put("subject", "Hello from Drasavo");
        email.put("plain", "Hello! This e-mail was sent with the Drasavo Java SDK.");
        try {
            System.out.println(client.sendBasicEmail(email));
        } catch (RuntimeException e) {
            // API errors arrive as RuntimeException; exit status 1 tells callers the send failed.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
