/*
 * Holds one call-to-action: its id, an action string, the promotion it belongs to, and a callback.
 * It can be built from explicit values or from a JSON object with defaults. Parceling writes only
 * the id, the action and the promotion id, so a copy read back from a Parcel has a null callback.
 */
package abbi.io.abbisdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CtaPojo implements Parcelable {

    private final long mId;
    private String mAction;
    private long mPromotionId;

    private PromotionKey.Callback mCallback;

    public CtaPojo(long id, String action, long promotionId, PromotionKey.Callback callback) {
        this.mId = id;
        this.mAction = action;
        this.mPromotionId = promotionId;
        this.mCallback = callback;
    }

    public CtaPojo(JSONObject jsonObject, long promotionId, PromotionKey.Callback callback) {
        // A missing "cta_id" gives -1 and a missing "cta" gives "CLOSE", so a bare object {}
        // becomes id -1 with action CLOSE.
        this.mId = jsonObject.optLong("cta_id", -1);
        this.mAction = jsonObject.optString("cta", "CLOSE");
        this.mPromotionId = promotionId;
        this.mCallback = callback;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; mCallback is never written,
     * so it keeps its default null here.
     */
    protected CtaPojo(Parcel in) {
        mId = in.readLong();
        mAction = in.readString();
        mPromotionId = in.readLong();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public CtaPojo createFromParcel(Parcel in) {
            return new CtaPojo(in);
        }

        @Override
        public CtaPojo[] newArray(int size) {
            return new CtaPojo[size];
        }
    };

    public long getPromotionId() {
        return mPromotionId;
    }

    public void setPromotionId(long promotionId) {
        this.mPromotionId = promotionId;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public long getId() {
        return mId;
    }

    public String getAction() {
        return mAction;
    }

    public PromotionKey.Callback getCallback() {
        return mCallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "CTAPojo{" +
                "mId=" + mId +
                ", mAction='" + mAction + '\'' +
                ", mPromotionId=" + mPromotionId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor, which reads long, string,
        // long in this sequence.
        dest.writeLong(mId);
        dest.writeString(mAction);
        dest.writeLong(mPromotionId);
    }
}
