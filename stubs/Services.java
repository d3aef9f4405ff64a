final class Services {}
