// Stand-in for the HTTP client's FormBody (obfuscated d.r): hands the work on to okhttp3.FormBody.
package d;

import java.util.List;

import okhttp3.FormBody;

public class r {
    public final FormBody body;

    /** A form of already encoded names and values. */
    public r(List<String> encodedNames, List<String> encodedValues) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < encodedNames.size(); i++) {
            builder.addEncoded(encodedNames.get(i), encodedValues.get(i));
        }
        body = builder.build();
    }
}
