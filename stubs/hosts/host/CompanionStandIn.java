/*
 * Stands in for the companion app that hands its signed-in session over: it sends MainActivity2
 * the ACTION_BACKCALL intent with the account, site, NAS id and token, each encrypted as
 * MyDlinkLite decodes them (AES/CBC with the shared key, then Base64).
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.obnonor.mydlinkaccess.MyDlinkLite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CompanionStandIn {

    public static Intent handOff(Context context, String user, String site, String mydlinkId, String token) throws Exception {
        String arg = URLEncoder.encode(user, "UTF-8") + ";" + URLEncoder.encode(site, "UTF-8") + ";"
                + URLEncoder.encode(mydlinkId, "UTF-8");
        String arg2 = URLEncoder.encode(site, "UTF-8") + ";" + token;
        return new Intent("com.drarano.nas.action.ACTION_BACKCALL").setPackage(context.getPackageName())
                .putExtra("arg", encrypt(arg)).putExtra("arg2", encrypt(arg2));
    }

    private static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MyDlinkLite.KEY, "AES"), new IvParameterSpec(MyDlinkLite.IV));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
