final class Actor {}
