/**
 * Fixture for SJ335: the table named USU_PERFIL is the expected issue, and USUARIOS is not.
 */
@Table(name = "USU_PERFIL") // Noncompliant
class Perfil { }

@Table(name = "USUARIOS")
class Usuario { }
