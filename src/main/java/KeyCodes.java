final class KeyCodes {}
