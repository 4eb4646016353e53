package com.elvator.gamecenter.thrid;

public class ThirdConstants {

    /**
     * The third-party platforms: name, and type as the account server knows it.
     */
    public enum ThirdType {
        FACEBOOK("facebook", 1);

        public final String name;
        public final int type;

        ThirdType(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }
}
