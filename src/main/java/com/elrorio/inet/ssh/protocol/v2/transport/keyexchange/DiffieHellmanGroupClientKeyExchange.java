/*
 * Runs the client side of a Diffie-Hellman group exchange, in which the server chooses the group
 * within bit bounds the client requests. The constructor fixes minBits, preferredBits and maxBits,
 * requiring 1024 <= min <= preferred <= max <= 8192. The defaultExchange overloads fill these
 * bounds from the modulus bit lengths of groups 1, 14 and 18. exchangeKeys sends the request,
 * reads the group, rejects a modulus shorter than minBits, generates a key pair on that group,
 * sends e and reads the reply. It then checks the host key, derives the secret and the exchange
 * hash, and verifies the signature when verifyHostKey is set. The bounds sent in the request are
 * the same ones fed into the hash.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.digest.MessageDigestAdapter;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.util.security.SecurityProviders;
import com.elrorio.util.network.bus.MessageBus;
import com.elrorio.util.Checks;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class DiffieHellmanGroupClientKeyExchange extends DiffieHellmanGroupKeyExchange implements ClientKeyExchange {

  private static final String[] MESSAGES = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  private static final int MIN_BITS = 1024;
  private static final int MAX_BITS = 8192;

  /**
   * These defaults pass through the same constructor range check as explicit values.
   */
  public static final int DEFAULT_MIN = DiffieHellmanGroup.GROUP_1.p.bitLength();
  public static final int DEFAULT_N = DiffieHellmanGroup.GROUP_14.p.bitLength();
  public static final int DEFAULT_MAX = DiffieHellmanGroup.GROUP_18.p.bitLength();

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(MessageCodec.Factory codecFactory,
                                                                    String hashAlgorithm,
                                                                    boolean verifyHostKey,
                                                                    String provider) {
    return new DiffieHellmanGroupClientKeyExchange(codecFactory,
                                                   hashAlgorithm,
                                                   provider,
                                                   DEFAULT_MIN,
                                                   DEFAULT_N,
                                                   DEFAULT_MAX,
                                                   verifyHostKey);
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(MessageCodec.Factory codecFactory,
                                                                    String hashAlgorithm,
                                                                    boolean verifyHostKey,
                                                                    Provider provider) {
    return new DiffieHellmanGroupClientKeyExchange(codecFactory,
                                                   hashAlgorithm,
                                                   provider,
                                                   DEFAULT_MIN,
                                                   DEFAULT_N,
                                                   DEFAULT_MAX,
                                                   verifyHostKey);
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm,
                                                                    boolean verifyHostKey,
                                                                    String provider) {
    // Builds group-exchange messages for the same provider and passes that provider on to the
    // exchange.
    return defaultExchange(DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
                           hashAlgorithm,
                           verifyHostKey,
                           provider);
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm,
                                                                    boolean verifyHostKey,
                                                                    Provider provider) {
    return defaultExchange(DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
                           hashAlgorithm,
                           verifyHostKey,
                           provider);
  }

  public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm,
                                                                    boolean verifyHostKey) {
    return defaultExchange(hashAlgorithm, verifyHostKey, SecurityProviders.getDefaultProvider());
  }

  /**
   * These three bounds are sent in the request and later hashed, so they must be identical at both
   * steps; being final keeps them so.
   */
  private final int minBits;
  private final int preferredBits;
  private final int maxBits;
  private final boolean verifyHostKey;

  public DiffieHellmanGroupClientKeyExchange(MessageCodec.Factory codecFactory,
                                             String hashAlgorithm,
                                             Object provider,
                                             int minBits,
                                             int preferredBits,
                                             int maxBits,
                                             boolean verifyHostKey) {
    super(codecFactory, hashAlgorithm, provider);
    // Example: (1024, 2048, 8192) passes; (2048, 1024, 4096) fails because min exceeds preferred;
    // (512, 2048, 4096) fails because min is under 1024.
    Checks.checkArgument(MIN_BITS <= minBits && minBits <= preferredBits && preferredBits <= maxBits && maxBits <= MAX_BITS,
                         MESSAGES[0]);
    this.minBits = minBits;
    this.preferredBits = preferredBits;
    this.maxBits = maxBits;
    this.verifyHostKey = verifyHostKey;
  }


  @Override
  public KeyExchangeResult exchangeKeys(MessageBus<Message> themessagebus,
                                        ClientSession clientSession,
                                        HostKeyVerificationService hostKeyVerificationService) throws Exception {
    // The codec is updated before the request is written, so every group-exchange message passes
    // through it.
    codecFactory.update(clientSession.messageCodec);


    themessagebus.write(new SshMsgKexDhGexRequest(minBits, preferredBits, maxBits));


    SshMsgKexDhGexGroup sshMsgKexDhGexGroup = (SshMsgKexDhGexGroup) themessagebus.read();
    // A server group below the requested minimum is refused before a key pair is made; with
    // minBits 2048, a 1024-bit p throws here.
    if (sshMsgKexDhGexGroup.p.bitLength() < minBits) {
      throw new Exception("Group modulus of " + sshMsgKexDhGexGroup.p.bitLength() + " bits is below the minimum of " + minBits);
    }


    // The key pair is generated on the server-chosen p and g, not on a fixed group.
    KeyPair keyPair     = generateKeyPair(sshMsgKexDhGexGroup.p, sshMsgKexDhGexGroup.g);
    // x stays local for the secret; e is sent in the init message and is also hashed.
    BigInteger           x           = ((DHPrivateKey) keyPair.getPrivate()).getX();
    BigInteger           e           = ((DHPublicKey) keyPair.getPublic()).getY();


    themessagebus.write(new SshMsgKexDhGexInit(e));


    // The cast throws ClassCastException if the next message is not a group-exchange reply.
    SshMsgKexDhGexReply sshMsgKexDhGexReply = (SshMsgKexDhGexReply) themessagebus.read();


    // The host key is checked against the peer address before the secret and hash are computed.
    hostKeyVerificationService.assertKeyValid(themessagebus.remoteAddress().inetAddress(), sshMsgKexDhGexReply.hostKey);


    // The secret is computed modulo the negotiated p, since this exchange has no fixed group.
    byte[] sharedSecret = computeSharedSecret(x, sshMsgKexDhGexReply.f, sshMsgKexDhGexGroup.p);


    MessageDigestAdapter messageDigest = createHash();


    // Besides the inputs of the fixed-group hash, this hash includes the three requested bounds
    // and the received p and g. They must be the values actually sent and received, or the hash
    // will not match what the server signed.
    byte[] hash =
      exchangeHashFor(messageDigest,
                      clientSession.clientIdentificationString,
                      clientSession.serverIdentificationString,
                      clientSession.clientKexInitMessage,
                      clientSession.serverKexInitMessage,
                      sshMsgKexDhGexReply.hostKeyBlob,
                      minBits,
                      preferredBits,
                      maxBits,
                      sshMsgKexDhGexGroup.p,
                      sshMsgKexDhGexGroup.g,
                      e,
                      sshMsgKexDhGexReply.f,
                      sharedSecret);

    if (verifyHostKey) {
      // Skipped when verifyHostKey is false, in which case only the HostKeyVerificationService
      // check above applies.
      verifySignature(hash, sshMsgKexDhGexReply.hostKey, sshMsgKexDhGexReply.signature);
    }


    // The returned digest is the one that produced the hash.
    return new KeyExchangeResult(messageDigest, sharedSecret, hash, sshMsgKexDhGexReply.hostKey);
  }

  protected void verifySignature(byte[] hash,
                                 PublicKey publicKey,
                                 Signature signature) throws Exception {
    Signer signer;
    // Uses the same provider dispatch as the fixed-group client: a provider name, a Provider
    // instance, or otherwise a null name.
    if (provider instanceof String) {
      signer = Signers.initSha1(new ComponentSigner(), (String) provider);
    } else if (provider instanceof Provider) {
      signer = Signers.initSha1(new ComponentSigner(), (Provider) provider);
    } else {
      signer = Signers.initSha1(new ComponentSigner(), (String) null);
    }
    signer.assertSignatureValid(hash, publicKey, signature);
  }

  @Override
  public String toString() {
    // Lists the hash algorithm, the provider and the three bounds, using the masked labels from
    // MESSAGES.
    return MESSAGES[1] + hashAlgorithm + '\'' +
           MESSAGES[3] + provider + '\'' +
           MESSAGES[5] + minBits +
           MESSAGES[4] + preferredBits +
           MESSAGES[2] + maxBits +
           '}';
  }

  // Message texts are stored XOR-masked with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with i % 5, so applying decode to its own output restores the input.
      switch (i % 5) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 32;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 117;
          break;
        default:
          key = 47;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
