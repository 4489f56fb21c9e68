@Entity // Noncompliant
class User {
  private String name;
}
