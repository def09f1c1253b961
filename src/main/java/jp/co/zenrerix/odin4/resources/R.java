package jp.co.zenrerix.odin4.resources;

/**
 * 継承クラスからの呼び出し用に、Resource相当の値を取得するためのクラス
 */
public final class R {
    /** パスの設定 */
    public static final class xml {
        /** file_paths */
        public static final int file_paths = 0x7f120000;
        /** network_security_config */
        public static final int network_security_config = 0x7f120001;

        private xml(){}
    }

    /** 文字列リソース */
    public static final class string {
        /** app_name */
        public static final int app_name = 0x7f0f0028;

        private string(){}
    }

    /** 図形リソース */
    public static final class drawable {
        /** Push用のアイコン */
        public static final int ic_stat_notlfy = 0x7f0700e4;

        private drawable(){}
    }

    /**
     * Odin側のクラスからのインスタンス化を防ぐための
     * private宣言
     */
    private R(){}
}
