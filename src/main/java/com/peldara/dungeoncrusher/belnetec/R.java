package com.peldara.dungeoncrusher.belnetec;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int russian_trusted_root_ca = 2131820554;

        private raw() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082696;

        private xml() {
        }
    }
}
