/*
 * Runs the example main program on the config, base and candidate files under example/ with
 * System.out redirected into a UTF-8 buffer. It then compares the whole output to the expected
 * text: one readable line per difference, followed by the same differences inside a single sd:diff
 * element.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DiffExampleTest {

  /** The README example on its shipped files: each kind of difference, as lines then as XML. */
  @Test
  public void printsShippedExample() throws Exception {
    PrintStream vOut = System.out;
    ByteArrayOutputStream vBuffer = new ByteArrayOutputStream();
    // Autoflush is on and the encoding is UTF-8, matching how the buffer is decoded in the
    // assertion.
    System.setOut(new PrintStream(vBuffer, true, "UTF-8"));
    try {
      DiffExample.main(new String[] { "example/diffConfig.xml", "example/base.xml", "example/candidate.xml" });
    } finally {
      // Restored in finally so that a failing main does not leave later tests writing into the
      // buffer.
      System.setOut(vOut);
    }
    // The platform separator is used so that the expected text matches what println writes.
    String vNl = System.lineSeparator();
    assertEquals("Val: /doc[1]/@version : '1' -> '2'" + vNl
        + "MixCt: /doc[1]/para[1] : The [+[new ]+]parser is [-[<em>]-][+[<strong>]+]much[-[</em>]-][+[</strong>]+] faster and uses less memory." + vNl
        + "Delta: /doc[1]/list[1]/item[2]/text()[1] : bet[+[t]+]a" + vNl
        + "Delta: /doc[1]/note[1]/text()[1] : Configuration files are [+[re]+]read [-[once at]-][+[at each]+] start." + vNl
        + "<sd:diff xmlns:sd=\"velvevo.eu:diff:1.0\"><sd:val nodeXp=\"/doc[1]/@version\">2</sd:val>"
        + "<sd:mixCt nodeXp=\"/doc[1]/para[1]\">The <sd:mcIns nodeXp=\"text()[1]\" offset=\"4\">new </sd:mcIns>parser is "
        + "<sd:mcUnwrapStart nodeXp=\"em[1]\"></sd:mcUnwrapStart><sd:mcWrap nodeXp=\"em[1]\" offset=\"0\"><strong>much"
        + "<sd:mcUnwrapEnd nodeXp=\"em[1]\"></sd:mcUnwrapEnd></strong></sd:mcWrap> faster and uses less memory.</sd:mixCt>"
        + "<sd:delta nodeXp=\"/doc[1]/list[1]/item[2]/text()[1]\">bet<sd:ins>t</sd:ins>a</sd:delta>"
        + "<sd:delta nodeXp=\"/doc[1]/note[1]/text()[1]\">Configuration files are <sd:ins>re</sd:ins>read <sd:del>once at</sd:del>"
        + "<sd:ins>at each</sd:ins> start.</sd:delta></sd:diff>" + vNl, vBuffer.toString(StandardCharsets.UTF_8));
  }
}
