final class Hud {}
