package com.weltenia.track;

import com.weltenia.track.log.WelteniaDLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 販売管理向けデータ解析機能(WelteniaTrackerクラス)で、Tracker return値をセットするBuilderクラスです。
 */
public class WelteniaTrackerBuilders {

    /**
     * 販売管理向けデータ解析の formData 値を加工するクラスです。
     * レシート商品情報用にメソッドチェーンを行う。
     */
    public static class ProductBuilder {

        /**
         * データ解析(購入用)の map データです。
         */
        private Map<String, Object> map;

        private boolean isTest;
        private final String notAvailable;
        /**
         * Input JSON String for requestBody
         */
        private String mDeveloperPayload;

        /**
         * 購入用データ制御のためのmapとbooleanを初期化します。
         */
        public ProductBuilder() {
            map = new HashMap<>();
            isTest = false;
            notAvailable = "N/A";
            mDeveloperPayload = null;
            // The flag is stored as the string "true" or "false", not a Boolean, and is present
            // from the start.
            map.put("test", Boolean.toString(isTest));
        }

        /**
         * Orderidをmapに加えます。
         * @param value 取得したOrderid
         * @return ProductBuilder
         */
        public ProductBuilder addOrderId(String value) {
            map.put("orderId", value);
            return this;
        }

        /**
         * ProductIdをmapに加えます。
         * @param value 取得したproductid
         * @return ProductBuilder
         */
        public ProductBuilder addProductId(String value) {
            map.put("productId", value);
            return this;
        }

        /**
         * Producttypeをmapに加えます。
         * @param value 取得したproducttype
         * @return ProductBuilder
         */
        public ProductBuilder addProductType(String value) {
            map.put("producttype", value);
            return this;
        }

        /**
         * Priceをmapに加えます。
         * @param value 取得したprice
         * @return ProductBuilder
         */
        public ProductBuilder addPrice(String value) {
            map.put("price", value);
            return this;
        }

        /**
         * PriceAmountMicrosをmapに加えます。
         * @param value 取得したpriceAmountMicros
         * @return ProductBuilder
         */
        public ProductBuilder addPriceAmountMicros(String value) {
            map.put("price_amount_micros", value);
            return this;
        }

        /**
         * PriceCurrencycodeをmapに加えます。
         * @param value 取得したpriceCurrencycode
         * @return ProductBuilder
         */
        public ProductBuilder addPriceCurrencyCode(String value) {
            map.put("price_currency_code", value);
            return this;
        }

        /**
         * PurchaseTimeをmapに加えます。
         * @param value 取得したpurchaseTime
         * @return ProductBuilder
         */
        public ProductBuilder addPurchaseTime(String value) {
            map.put("purchaseTime", value);
            return this;
        }

        /**
         * PurchaseStateをmapに加えます。
         * @param value 取得したpurchaseState
         * @return ProductBuilder
         */
        public ProductBuilder addPurchaseState(String value) {
            map.put("purchaseState", value);
            return this;
        }

        /**
         * Taxをmapに加えます。
         * @param value 取得したtax
         * @return ProductBuilder
         */
        public ProductBuilder addTax(String value) {
            map.put("tax", value);
            return this;
        }

        /**
         * Testをmapとクラス内booleanにセットします。
         * @param isTest テストフラグ
         * @return ProductBuilder
         */
        public ProductBuilder setTestFlag(boolean isTest) {
            this.isTest = isTest;
            // This overwrites the same "test" key, which keeps the map and the field in step.
            map.put("test", Boolean.toString(isTest));
            return this;
        }

        /**
         * Input JSON String for requestBody
         * @param developerPayload JSON
         */
        public void setDeveloperPayload(String developerPayload) {
            mDeveloperPayload = developerPayload;
        }

        /**
         * 値をmapに組み込みます。
         * @return mapデータ
         */
        public Map<String, Object> build() {
            // The constructor always puts "test", so this requires at least one other key.
            // setTestFlag only overwrites "test" and does not count toward that.
            if (map.size() < 2) {
                throw new IllegalStateException("product track item is no enough.");
            }

            // sendData 生成
            Map<String, Object> sendData = new HashMap<>();
            // The builder's own map is stored, not a copy, so add calls made after build also
            // change the returned result, e.g. {purchase={test=false, orderId=...}}.
            sendData.put("purchase", map);

            return sendData;
        }
    }

    /**
     * データ解析(購入以外)の formData 値を加工するクラスです。
     * 汎用データ解析用にメソッドチェーンを行う。
     */
    public static class CustomTrackBuilder {

        /**
         * ログ出力用のタグです。
         */
        private static final String TAG = "CustomTracker";

        /**
         * データ解析(購入以外)の map データです。
         */
        private Map<String, Object> map;

        /**
         * 購入以外データ制御のためのmapを初期化します。
         */
        public CustomTrackBuilder() {
            map = new HashMap<>();
        }

        /**
         * 商品データの自由利用領域1
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom1Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom1Value(String custom1Value) {
            setCustomValue("custom01", custom1Value);
            return this;
        }

        /**
         * 商品データの自由利用領域2
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom2Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom2Value(String custom2Value) {
            setCustomValue("custom02", custom2Value);
            return this;
        }

        /**
         * 商品データの自由利用領域3
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom3Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom3Value(String custom3Value) {
            setCustomValue("custom03", custom3Value);
            return this;
        }

        /**
         * 商品データの自由利用領域4
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom4Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom4Value(String custom4Value) {
            setCustomValue("custom04", custom4Value);
            return this;
        }

        /**
         * 商品データの自由利用領域5
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom5Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom5Value(String custom5Value) {
            setCustomValue("custom05", custom5Value);
            return this;
        }

        /**
         * 商品データの自由利用領域6
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom6Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom6Value(String custom6Value) {
            setCustomValue("custom06", custom6Value);
            return this;
        }

        /**
         * 商品データの自由利用領域7
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom7Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom7Value(String custom7Value) {
            setCustomValue("custom07", custom7Value);
            return this;
        }

        /**
         * 商品データの自由利用領域8
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom8Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom8Value(String custom8Value) {
            setCustomValue("custom08", custom8Value);
            return this;
        }

        /**
         * 商品データの自由利用領域9
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom9Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom9Value(String custom9Value) {
            setCustomValue("custom09", custom9Value);
            return this;
        }

        /**
         * 商品データの自由利用領域10
         * <p>
         * set or update a weltenia custom value for this user.
         *  @param custom10Value 設定する値
         *  @return Builder
         */
        public CustomTrackBuilder setCustom10Value(String custom10Value) {
            setCustomValue("custom10", custom10Value);
            return this;
        }

        /**
         * 指定したキーと値をmapとlist内に登録します。利用可能キーは決まっています。
         * @param mapkey 利用可能なtrackingキー
         * @return Builder
         */
        public CustomTrackBuilder setCustomValue(String mapkey, String mapvalue) {

            if (null == map)
                map = new HashMap<>();

            // The key must equal the value of one of the static fields WelteniaTrackingCustom1 to
            // WelteniaTrackingCustom10 on WelteniaTracker, read by reflection; any other key throws
            // IllegalStateException. A missing field is only logged, and the check stops there
            // because the catch is outside the loop.
            try {
                // 登録するキーが WelteniaTracker の WelteniaTrackingCustom1～10 のいずれかであるか確認する
                boolean found = false;
                for (int i = 1; i < 11; i++) {
                    Field item = WelteniaTracker.class.getDeclaredField("WelteniaTrackingCustom" + i);
                    // For a static field, the argument to get is not used as an instance.
                    String keyStr = (String)item.get(WelteniaTracker.class);
                    if (keyStr.equals(mapkey)) {
                        found = true;
                    }
                }
                if (!found) {
                    throw new IllegalStateException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
                }
            }
            catch (NoSuchFieldException e) {
                WelteniaDLog.e(TAG, e.toString());
            }
            catch (IllegalAccessException e) {
                WelteniaDLog.e(TAG, e.toString());
            }

            // valueの文字数チェック
            if (mapvalue.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            }

            // Each call replaces the key's entry with a new one-element list, so an earlier value
            // for the same key is not kept.
            map.put(mapkey, shapingData(mapvalue));
            return this;
        }

        /**
         * 指定したキーと値をmapとlist内に登録します。
         * @param mapkey キー
         * @return Builder
         */
        @Deprecated
        public CustomTrackBuilder setValue(String mapkey, String mapvalue) {

            if (null == map)
                map = new HashMap<>();

            // keyの文字数チェック
            if (mapkey.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            }
            // valueの文字数チェック
            if (mapvalue.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            }

            map.put(mapkey, shapingData(mapvalue));
            return this;
        }

        /**
         * mapに値を組み込みます。
         * @return mapデータ
         */
        public Map<String, Object> build() {

            // sendData 生成
            return map;
        }

        /**
         * キーと値を listに対して登録します。
         * @return listデータ
         */
        private List<Map<String, Object>> shapingData(String mapvalue) {

            List<Map<String, Object>> listMap = new ArrayList<>();
            // Every stored value has the shape [{value=..., time=...}].
            listMap.add(setData(mapvalue));

            return listMap;
        }

        /**
         * 時間付きの値をmap構築します。
         * @return mapデータ
         */
        private Map<String, Object> setData(String mapvalue) {

            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The time uses the default time zone at second precision, as a 19-character string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, Object> timeData = new HashMap<>();
            timeData.put("value", mapvalue);
            timeData.put("time", sdf.format(Calendar.getInstance().getTime()));

            return timeData;
        }
    }
}
