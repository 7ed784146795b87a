/*
 * Remembers one outstanding decoder-fallback offer as a source, key and ticket, and checks whether
 * a later callback still refers to that exact offer, with -1 meaning none.
 */
package io.github.gartarix.tingyu.playback;

final class DecoderFallbackOffer {
  private String source = "";
  private String key = "";
  private long ticket = -1;

  void begin(String nextSource, String nextKey, long nextTicket) {
    source = nextSource;
    key = nextKey;
    ticket = nextTicket;
  }

  boolean current(String candidateSource, String candidateKey,
                  long candidateTicket, long selectedTicket, boolean stale) {
    // All five must agree: not stale, the stored ticket equals the candidate, which equals the
    // selected ticket, and source and key match exactly.
    return !stale && ticket == candidateTicket && candidateTicket == selectedTicket
        && source.equals(candidateSource) && key.equals(candidateKey);
  }

  void clear() {
    ticket = -1;
    source = "";
    key = "";
  }

  static boolean decoderError(int error) {
    // A fixed set of nine error codes; any other value, including 0, is not a decoder error.
    return error == 3001 || error == 3003
        || error == 5001 || error == 5002
        || error == 4001 || error == 4002
        || error == 4003 || error == 4004 || error == 4005;
  }
}
