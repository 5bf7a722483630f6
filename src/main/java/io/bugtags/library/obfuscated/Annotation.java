/*
 * Holds one annotation mark: its text, its position both as a screen fraction (x, y) and in
 * pixels, and integer direction, type, priority and assignee values. Only the pixel setters derive
 * the fractions, by dividing by ScreenSize's width and height, while parse, the Parcel constructor
 * and the other setters store values directly. The same fields travel through JSON (toStream and
 * parse, with short keys), through an Android Parcel (writeToParcel and the private constructor),
 * and into toString for logging.
 */
package io.bugtags.library.obfuscated;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * 涂鸦数据
 */
public class Annotation implements Parcelable, JsonWriter.JsonSerializable {
    /**
     * 描述
     */
    private String description = "";

    /**
     * 坐标
     * 绝对坐标 = x * 目标屏幕宽
     */
    private double x = 0;

    /**
     * Kept in step with x only by setPixelX; parse and the Parcel constructor fill the two
     * separately, so after either they need not match.
     */
    private long pixelX = 0;

    /**
     * 坐标
     * 绝对坐标 = y * 目标屏幕高
     */
    private double y = 0;

    private long pixelY = 0;

    private int direction;

    /**
     * The default 2 holds only for the no-arg constructor; parse replaces it with whatever optInt
     * returns for "type".
     */
    private int type = 2;

    private int priority;

    private String assignee;

    public Annotation() {

    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public String getAssignee() {
        return assignee;
    }

    public Annotation setPixelX(long pixelX) {
        this.pixelX = pixelX;
        // The float cast makes this a floating-point division, so a pixelX of 540 on a 1080-wide
        // screen gives 0.5, and a zero width gives infinity or NaN instead of throwing.
        this.x = (float) pixelX / ScreenSize.getScreenWidth();
        return this;
    }

    public Annotation setPixelY(long pixelY) {
        this.pixelY = pixelY;
        // Same derivation against the height: a pixelY of 960 on a 1920-high screen gives y = 0.5.
        this.y = (float) pixelY / ScreenSize.getScreenHeight();
        return this;
    }

    public Annotation setAssignee(String assignee) {
        this.assignee = assignee;
        return this;
    }

    public Annotation setDescription(String description) {
        this.description = description;
        return this;
    }

    public Annotation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public Annotation setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public Annotation setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public void toStream(final JsonWriter stream) throws IOException {
        stream.beginObject();
        // These keys must match the ones read in parse, or saved data no longer round-trips.
        stream.name("des").value(this.description);
        stream.name("x").value(this.x);
        stream.name("px").value(this.pixelX);
        stream.name("y").value(this.y);
        stream.name("py").value(this.pixelY);
        stream.name("dir").value(this.direction);
        stream.name("type").value(this.type);
        stream.name("priority").value(this.priority);
        stream.name("assignee").value(assignee);
        stream.endObject();
    }

    public void parse(final JsonObject jsonData) {
        this.description = jsonData.optString("des");
        this.x = jsonData.optDouble("x");
        this.pixelX = jsonData.optLong("px");
        this.y = jsonData.optDouble("y");
        this.pixelY = jsonData.optLong("py");
        this.direction = jsonData.optInt("dir");
        this.type = jsonData.optInt("type");
        this.priority = jsonData.optInt("priority");
        this.assignee = jsonData.optString("assignee");
    }


    /**
     * Parcel values carry no names, so fields are read in exactly the order writeToParcel writes
     * them; any reordering or added field must change both methods together.
     */
    private Annotation(Parcel in) {
        description = in.readString();
        x = in.readDouble();
        pixelX = in.readLong();
        y = in.readDouble();
        pixelY = in.readLong();
        direction = in.readInt();
        type = in.readInt();
        priority = in.readInt();
        assignee = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeDouble(x);
        dest.writeLong(pixelX);
        dest.writeDouble(y);
        dest.writeLong(pixelY);
        dest.writeInt(direction);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeString(assignee);
    }


    /**
     * Android rebuilds instances from a Parcel through this field, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {

        public Annotation createFromParcel(Parcel in) {
            return new Annotation(in);
        }

        @Override
        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }

    };

    @Override
    public String toString() {
        return super.toString()
                + " des: " + description
                + " x: " + x
                + " y: " + y
                + " dir: " + direction
                + " type: " + type
                + " priority: " + priority
                + "assignee: " + assignee;
    }


}
