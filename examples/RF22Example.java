/*
 * Sets up two radios, puts one in receive mode, sends it the first command-line argument (or a
 * default text) from the other, then prints the received bytes and header fields, exiting with
 * status 1 if init or reception fails.
 */
import mellatia.RF22;
import mellatia.javaupm_rf22;

// One radio listens, another sends it the message given on the command line
public class RF22Example {
  public static void main(String[] args) {
    byte[] message = (args.length > 0 ? args[0] : "Hello RF22").getBytes();
    RF22 listener = new RF22(10);
    RF22 sender = new RF22(9);
    if(listener.init() == 0 || sender.init() == 0) {
      System.out.println("RF22 init failed");
      System.exit(1);
    }

    listener.setModeRx();
    sender.send(message, (short) message.length);
    sender.waitPacketSent();
    byte[] buf = new byte[javaupm_rf22.RF22_MAX_MESSAGE_LEN];
    // recv reads the buffer capacity from len[0] and replaces it with the number of bytes
    // received.
    short[] len = {(short) buf.length};
    if(!listener.waitAvailableTimeout(1000) || listener.recv(buf, len) == 0) {
      System.out.println("Nothing arrived");
      System.exit(1);
    }

    RF22.printBuffer("Received:", buf, len[0]);
    System.out.printf("to %d from %d, id %d, flags %d, RSSI %d%n", listener.headerTo(), listener.headerFrom(),
        listener.headerId(), listener.headerFlags(), listener.lastRssi());
  }
}
