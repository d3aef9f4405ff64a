final class SaveStore {}
