/*
 * Handles the body of a public-key authentication request. The body is a boolean flag, the key
 * algorithm name, the encoded public key as a string blob and, only when the flag is set, a
 * signature. Decoding and encoding the key is delegated to the injected public-key codec, and the
 * signature to the injected signature codec. A cleared flag yields a request that carries only the
 * key; a set flag yields one that also carries the signature.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

public class SshMsgUserAuthRequestPublicKeyCodec implements SshMsgUserAuthRequestCodec.MethodCodec {
    /**
     * Handles only the contents of the key blob; the string framing around it is read and written
     * here.
     */
    private final Codec<PublicKey> publicKeyCodec;
    private final Codec<com.elrorio.inet.ssh.protocol.v2.messages.Signature> signatureCodec;

    public SshMsgUserAuthRequestPublicKeyCodec(Codec<PublicKey> publicKeyCodec, Codec<com.elrorio.inet.ssh.protocol.v2.messages.Signature> signatureCodec) {
        Checks.checkNotNull(publicKeyCodec);
        this.publicKeyCodec = publicKeyCodec;
        Checks.checkNotNull(signatureCodec);
        this.signatureCodec = signatureCodec;
    }


    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {

        // The flag only decides whether a signature follows the key; the algorithm and the key are
        // read the same way in both branches.
        boolean hasSignature = BooleanCodec.readBoolean(in);
        if (hasSignature) {

            String publicKeyAlgorithm = StringCodec.readUsAsciiValue(in);

            byte[] publicKeyValue = StringCodec.readValue(in);
            // The key codec reads from a ByteArrayInput over just the blob, so its reads are
            // confined to the key bytes.
            PublicKey publicKey = publicKeyCodec.read(new ByteArrayInput(publicKeyValue));

            // The signature is read straight from the stream after the key blob, so its codec must
            // consume exactly its own bytes.
            com.elrorio.inet.ssh.protocol.v2.messages.Signature signature = signatureCodec.read(in);
            return new SshMsgUserAuthRequestPublicKeySignature(
                    username,
                    serviceName,
                    publicKeyAlgorithm,
                    publicKey,
                    signature
            );

        } else {

            String publicKeyAlgorithm = StringCodec.readUsAsciiValue(in);

            byte[] publicKeyValue = StringCodec.readValue(in);
            PublicKey publicKey = publicKeyCodec.read(new ByteArrayInput(publicKeyValue));

            return new SshMsgUserAuthRequestPublicKey(username, serviceName, publicKeyAlgorithm, publicKey);
        }
    }


    @Override
    public void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException {

        if (MessageCodec.strict) {

            SshMsgUserAuthRequestPublicKey smsg = (SshMsgUserAuthRequestPublicKey) message;
            BooleanCodec.writeBoolean(false, out);
            StringCodec.writeUsAsciiValue(smsg.publicKeyAlgorithm, out);

            // The key is encoded into a buffer first so its length is known before the blob is
            // written. Only bytes 0 to size() of the backing buffer are passed on.
            GrowableByteArray gba = new GrowableByteArray();
            publicKeyCodec.write(smsg.publicKey, gba);
            StringCodec.writeValue(gba.getBuffer(), 0, gba.size(), out);

        } else if (message instanceof SshMsgUserAuthRequestPublicKeySignature) {

            // The signed form writes flag true, then the same algorithm and key blob as the
            // unsigned form, then the signature.
            SshMsgUserAuthRequestPublicKeySignature smsg = (SshMsgUserAuthRequestPublicKeySignature) message;
            BooleanCodec.writeBoolean(true, out);

            StringCodec.writeUsAsciiValue(smsg.publicKeyAlgorithm, out);

            GrowableByteArray gba = new GrowableByteArray();
            publicKeyCodec.write(smsg.publicKey, gba);
            StringCodec.writeValue(gba.getBuffer(), 0, gba.size(), out);

            signatureCodec.write(smsg.signature, out);

        } else {

            // Unsigned form: flag false and no signature. A message of an unrelated class fails
            // this cast with ClassCastException.
            SshMsgUserAuthRequestPublicKey smsg = (SshMsgUserAuthRequestPublicKey) message;
            BooleanCodec.writeBoolean(false, out);
            StringCodec.writeUsAsciiValue(smsg.publicKeyAlgorithm, out);

            GrowableByteArray gba = new GrowableByteArray();
            publicKeyCodec.write(smsg.publicKey, gba);
            StringCodec.writeValue(gba.getBuffer(), 0, gba.size(), out);
        }
    }
}
