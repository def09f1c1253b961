package jp.co.zenrerix.odin4;

/**
 * 継承クラスからの呼び出し用に、Manifest相当の値を取得するためのクラス
 */
public final class Manifest {
    /** パーミッション */
    public static final class permission {
        /** GCMのパーミッション */
        public static final String C2D_MESSAGE = "jp.co.zenrerix.odin4.permission.C2D_MESSAGE";
    }
}
