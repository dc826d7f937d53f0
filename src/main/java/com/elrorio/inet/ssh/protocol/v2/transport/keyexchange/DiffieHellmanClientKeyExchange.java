/*
 * Runs the client side of a fixed-group Diffie-Hellman key exchange over a message bus. Static
 * factories build instances for group 1 or group 14. Each takes either a given codec factory or
 * default messages built for the same provider. The provider may be a name, a Provider instance,
 * or the default provider in the shortest overloads. exchangeKeys prepares the session codec,
 * sends the client public value, reads the server reply and checks the host key. It then derives
 * the shared secret and exchange hash and optionally verifies the server signature. The provider
 * field is shared with verifySignature, which picks a signer setup by the provider's runtime type.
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
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.security.SecurityProviders;
import com.elrorio.util.network.bus.MessageBus;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class DiffieHellmanClientKeyExchange extends DiffieHellmanKeyExchange implements ClientKeyExchange {

  public static DiffieHellmanClientKeyExchange group1(MessageCodec.Factory codecFactory,
                                                      boolean verifyHostKey,
                                                      String provider) {
    return new DiffieHellmanClientKeyExchange(codecFactory,
                                              DiffieHellmanGroup.GROUP_1.p,
                                              DiffieHellmanGroup.GROUP_1.g,
                                              verifyHostKey,
                                              provider);
  }

  public static DiffieHellmanClientKeyExchange group1(MessageCodec.Factory codecFactory,
                                                      boolean verifyHostKey,
                                                      Provider provider) {
    return new DiffieHellmanClientKeyExchange(codecFactory,
                                              DiffieHellmanGroup.GROUP_1.p,
                                              DiffieHellmanGroup.GROUP_1.g,
                                              verifyHostKey,
                                              provider);
  }

  public static DiffieHellmanClientKeyExchange group1(boolean verifyHostKey,
                                                      String provider) {
    // The codec factory is built from the same provider argument as the exchange, so the messages
    // and the exchange are set up with one provider.
    return group1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), verifyHostKey, provider);
  }

  public static DiffieHellmanClientKeyExchange group1(boolean verifyHostKey,
                                                      Provider provider) {
    return group1(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), verifyHostKey, provider);
  }

  public static DiffieHellmanClientKeyExchange group1(boolean verifyHostKey) {
    return group1(verifyHostKey, SecurityProviders.getDefaultProvider());
  }

  public static DiffieHellmanClientKeyExchange group14(MessageCodec.Factory codecFactory,
                                                       boolean verifyHostKey,
                                                       String provider) {
    return new DiffieHellmanClientKeyExchange(codecFactory,
                                              DiffieHellmanGroup.GROUP_14.p,
                                              DiffieHellmanGroup.GROUP_14.g,
                                              verifyHostKey,
                                              provider);
  }

  public static DiffieHellmanClientKeyExchange group14(MessageCodec.Factory codecFactory,
                                                       boolean verifyHostKey,
                                                       Provider provider) {
    return new DiffieHellmanClientKeyExchange(codecFactory,
                                              DiffieHellmanGroup.GROUP_14.p,
                                              DiffieHellmanGroup.GROUP_14.g,
                                              verifyHostKey,
                                              provider);
  }

  public static DiffieHellmanClientKeyExchange group14(boolean verifyHostKey,
                                                       String provider) {
    return group14(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), verifyHostKey, provider);
  }

  public static DiffieHellmanClientKeyExchange group14(boolean verifyHostKey,
                                                       Provider provider) {
    return group14(DiffieHellmanKeyExchangeMessages.defaultMessages(provider), verifyHostKey, provider);
  }

  public static DiffieHellmanClientKeyExchange group14(boolean verifyHostKey) {
    return group14(verifyHostKey, SecurityProviders.getDefaultProvider());
  }

  /**
   * When false, the server signature over the exchange hash is not checked, but the host key still
   * goes to the HostKeyVerificationService.
   */
  protected final boolean hostKeySignatureVerificationRequired;

  public DiffieHellmanClientKeyExchange(MessageCodec.Factory codecFactory,
                                        BigInteger p,
                                        BigInteger g,
                                        boolean hostKeySignatureVerificationRequired,
                                        Object provider) {
    // provider is kept untyped; verifySignature later treats a String as a provider name, a
    // Provider as an instance, and anything else as no provider.
    super(codecFactory, p, g, provider);
    this.hostKeySignatureVerificationRequired = hostKeySignatureVerificationRequired;
  }


  @Override
  public KeyExchangeResult exchangeKeys(MessageBus<Message> themessagebus,
                                        ClientSession clientSession,
                                        HostKeyVerificationService hostKeyVerificationService) throws Exception {
    // The codec is updated before the first write or read, so the init and reply messages of this
    // exchange pass through it.
    codecFactory.update(clientSession.messageCodec);


    KeyPair keyPair               = generateKeyPair();
    // x is the private exponent and stays local for computing the secret; e is the public value
    // g^x mod p that goes to the server.
    BigInteger           x                 = ((DHPrivateKey) keyPair.getPrivate()).getX();
    BigInteger           e                 = ((DHPublicKey) keyPair.getPublic()).getY();


    themessagebus.write(new SshMsgKexDhInit(e));


    // The cast throws ClassCastException if the next message is not a DH reply.
    SshMsgKexDhReply reply = (SshMsgKexDhReply) themessagebus.read();


    // The host key is checked against the peer address before any secret is derived, so an
    // exception from the service ends the exchange early.
    hostKeyVerificationService.assertKeyValid(themessagebus.remoteAddress().inetAddress(), reply.hostKey);


    // Combines the local private exponent with the server's public value f.
    byte[] sharedSecret = computeSharedSecret(x, reply.f);


    // The same digest object computes the exchange hash and is then handed out in the result.
    MessageDigestAdapter messageDigest = createHash();


    // The hash covers both identification strings, both KEXINIT messages, the host key blob as
    // received, e, f and the shared secret, in that argument order; changing any input changes the
    // hash the server signed.
    byte[] hash = exchangeHashFor(messageDigest,
                                  clientSession.clientIdentificationString,
                                  clientSession.serverIdentificationString,
                                  clientSession.clientKexInitMessage,
                                  clientSession.serverKexInitMessage,
                                  reply.hostKeyBlob,
                                  e,
                                  reply.f,
                                  sharedSecret);

    if (hostKeySignatureVerificationRequired) {
      // A failed check surfaces as an exception from assertSignatureValid, so no result is
      // returned.
      verifySignature(hash, reply.hostKey, reply.signature);
    }


    return new KeyExchangeResult(messageDigest, sharedSecret, hash, reply.hostKey);
  }

  protected void verifySignature(byte[] hash,
                                 PublicKey publicKey,
                                 Signature signature) throws Exception {
    Signer signer;
    // Signers.initSha1 receives the provider name, the Provider instance, or a null name when
    // provider is neither type, for example when it is null.
    if (provider instanceof String) {
      signer = Signers.initSha1(new ComponentSigner(), (String) provider);
    } else if (provider instanceof Provider) {
      signer = Signers.initSha1(new ComponentSigner(), (Provider) provider);
    } else {
      signer = Signers.initSha1(new ComponentSigner(), (String) null);
    }
    // Checks the signature over the exchange hash with the server public key.
    signer.assertSignatureValid(hash, publicKey, signature);
  }
}
