package standin;

import android.content.Intent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the wallet app, another program. Given the SDK's wallet intent it checks the
 * intent's sign, pays the trade at the gateway stand-in from the customer's balance (closing it
 * when the balance is short), issues a recurrent token for the recurrent kinds, and builds the
 * result intent that the wallet hands back.
 */
public class Wallet {
    private final PaymentGateway gateway;
    private BigDecimal balance;

    public Wallet(PaymentGateway gateway, BigDecimal balance) {
        this.gateway = gateway;
        this.balance = balance;
    }

    public synchronized Intent pay(Intent request) {
        Map<String, String> echoed = new HashMap<>();
        for (String key : new String[] {"appId", "merTradeNo", "paymentInfoId", "sdkVer", "payInitiator"}) {
            echoed.put(key, request.getStringExtra(key));
        }
        Intent result = new Intent();
        for (Map.Entry<String, String> entry : echoed.entrySet()) {
            result.putExtra(entry.getKey(), entry.getValue());
        }
        result.putExtra("sign", PaymentGateway.sign(echoed, null));
        PaymentGateway.Trade trade = gateway.trade(echoed.get("paymentInfoId"));
        if (!PaymentGateway.sign(echoed, null).equals(request.getStringExtra("sign"))) {
            return result.putExtra("resultCode", "W401").putExtra("msg", "Request sign mismatch");
        }
        if (trade == null || !trade.merchant.appId.equals(echoed.get("appId")) || !"WAIT_TO_PAY".equals(trade.status)) {
            return result.putExtra("resultCode", "W404").putExtra("msg", "No trade to pay");
        }
        result.putExtra("tradeNo", trade.tradeNo);
        if (trade.amount.compareTo(balance) > 0) {
            trade.status = "TRADE_CLOSED";
            result.putExtra("resultCode", "W402").putExtra("msg", "Insufficient balance");
        } else {
            balance = balance.subtract(trade.amount);
            if (!"S".equals(trade.paymentType)) {
                trade.recurrentToken = UUID.randomUUID().toString();
            }
            trade.status = "TRADE_FINISHED";
            result.putExtra("resultCode", "0").putExtra("msg", "Paid").putExtra("recurrentToken", trade.recurrentToken);
        }
        trade.customerWalletBalance = balance;
        return result.putExtra("tradeStatus", trade.status);
    }
}
