/*
 * Turns a payAuth reply body into public fields and checks its signature. getSuccessResponse
 * parses the XML with a pull parser. setTagStartEnd raises and lowers one flag per known element
 * as tags open and close, and putTextToKey uses those flags to route each text node into a field.
 * The exact <content>…</content> substring is kept and re-signed with apiKey. The result is
 * compared with the reply's sign element: a mismatch sets resultCode to the signature error code,
 * and a parse failure sets it to the unknown code. getFailResponse yields an object with the
 * unknown code and responseSuccess false.
 */
package com.qualevia.tapngosdk.api.response;

import android.content.Context;
import android.util.Log;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.security.SignGenerator;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentAuthResponse extends ApiResponse {

    public String content;
    public String sign;
    private boolean bContent;
    private boolean bChiMessage, bEngMessage, bInternal, bAppId, bMerTradeNo, bPaymentInfoId, bResultCode, bSign;
    private final String TAG = "@PaymentAuthResponse";
    public String appId;
    public String merTradeNo;
    public String paymentInfoId;

    private PaymentAuthResponse(Context context) {
        bContent = false;
        bChiMessage = false;
        bEngMessage = false;
        bInternal = false;
        bAppId = false;
        bMerTradeNo = false;
        bPaymentInfoId = false;
        bResultCode = false;
        bSign = false;
        // Nothing was parsed on this path, so the result code is preset to the unknown-error code.
        resultCode = Constants.API_ERRORCODE_UNKNOWN;
    }

    private PaymentAuthResponse(String responseBody, String apiKey, Context context) {
        bContent = false;
        bChiMessage = false;
        bEngMessage = false;
        bInternal = false;
        bAppId = false;
        bMerTradeNo = false;
        bPaymentInfoId = false;
        bResultCode = false;
        bSign = false;
        // responseSuccess is true even when parsing or the signature check fails below, so callers
        // must also inspect resultCode.
        responseSuccess = true;
        try {
            Log.i(TAG, "responseBody" + responseBody);
            parseXml(responseBody);
            // Must run after parseXml, because it needs both the raw content substring and the
            // parsed sign.
            if (!isSignCorrect(apiKey)) {
                resultCode = Constants.API_ERRORCODE_SIGNATURE;
            }
        } catch (XmlPullParserException | IOException | StringIndexOutOfBoundsException e) {
            // A reply with no <content> element, such as an error page, is a parse error too.
            resultCode = Constants.API_ERRORCODE_UNKNOWN;
        }
    }


    public static PaymentAuthResponse getSuccessResponse(String responseBody, String apiKey, Context context) {
        return new PaymentAuthResponse(responseBody, apiKey, context);
    }

    public static PaymentAuthResponse getFailResponse(Context context) {
        PaymentAuthResponse response = new PaymentAuthResponse(context);
        response.responseSuccess = false;
        return response;
    }

    private void parseXml(String xmlData) throws XmlPullParserException, IOException {
        // get content from xmlData
        int startIndex = xmlData.indexOf("<content>");
        // The search for the closing tag starts at the opening tag. If "<content>" is absent,
        // startIndex is -1 and the substring call below throws StringIndexOutOfBoundsException.
        int endIndex = xmlData.indexOf("</content>", startIndex);
        // Adding 10, the length of "</content>", keeps the closing tag. For
        // "<r><content>x</content></r>", startIndex is 3 and endIndex is 13, giving substring(3,
        // 23) = "<content>x</content>". The signature is checked over these exact characters,
        // whitespace included.
        content = xmlData.substring(startIndex, endIndex + 10);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without any prefix, which is what
            // setTagStartEnd compares against.
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlData));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = xmlPullParser.getName();
                        setTagStartEnd(name, true);
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlPullParser.getName();
                        setTagStartEnd(name, false);
                        break;
                    case XmlPullParser.TEXT:
                        String txt = xmlPullParser.getText();
                        putTextToKey(txt);
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Element names not listed here are ignored. A flag stays true from its start tag until its
     * matching end tag, so nested text is attributed by whichever flags are open.
     */
    private void setTagStartEnd(String nodeName, boolean isStart) {
        if (nodeName.equals("content")) {
            this.bContent = isStart;
        } else if (nodeName.equals("chiMessage")) {
            this.bChiMessage = isStart;
        } else if (nodeName.equals("engMessage")) {
            this.bEngMessage = isStart;
        } else if (nodeName.equals("internal")) {
            this.bInternal = isStart;
        } else if (nodeName.equals("appId")) {
            this.bAppId = isStart;
        } else if (nodeName.equals("merTradeNo")) {
            this.bMerTradeNo = isStart;
        } else if (nodeName.equals("paymentInfoId")) {
            this.bPaymentInfoId = isStart;
        } else if (nodeName.equals("resultCode")) {
            this.bResultCode = isStart;
        } else if (nodeName.equals("sign")) {
            this.bSign = isStart;
        }
    }

    /**
     * Text counts only while a flag is open, and within content the first matching branch wins.
     * Whitespace between child elements matches no child flag and is dropped. A parsed resultCode
     * replaces any preset value.
     */
    private void putTextToKey(String textOfNode) {
        if (this.bContent) {
            if (this.bChiMessage) {
                this.messageZh = textOfNode;
            } else if (this.bEngMessage) {
                this.messageEn = textOfNode;
            } else if (this.bInternal) {
                this.messageInteral = textOfNode;
            } else if (this.bAppId) {
                this.appId = textOfNode;
            } else if (this.bMerTradeNo) {
                this.merTradeNo = textOfNode;
            } else if (this.bPaymentInfoId) {
                this.paymentInfoId = textOfNode;
            } else if (this.bResultCode) {
                this.resultCode = textOfNode;
            }
        } else if (this.bSign) {
            this.sign = textOfNode;
        }
    }

    /**
     * Re-signs the raw content substring with HMAC-SHA512 keyed by apiKey and compares the result
     * with the received sign. A missing sign element leaves this.sign null, and the resulting
     * exception is caught and reported as false.
     */
    private boolean isSignCorrect(String apiKey) {
        SignGenerator signGenerator = new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey);
        String sign = null;
        try {
            sign = signGenerator.generateSignatureForString(content);
            if (this.sign.equals(sign)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


}
