/*
 * Static helpers for 3x3 rotation math on plain double arrays. They wrap angles between degrees
 * and radians, multiply matrices and vectors, build a rotation matrix from an axis and angle or
 * from three angles, and recover those three angles from a matrix. Every routine writes into
 * arrays the caller passes in. CONV_Mtx_Rot inverts CONV_Rot_Mtx by searching for angles whose
 * rebuilt matrix matches its input.
 */
package cost.lambda;

public class O3_Math {

	public static final double LN10 = Math.log(10);
	public static final double PI_180 = Math.PI / 180;
	public static final double PI2 = 2 * Math.PI;
	public static final double PI1_2 = Math.PI / 2;
	public static final double PI3_2 = 3 * Math.PI / 2;
	/**
	 * Tolerance used by CONV_Mtx_Rot both to detect cos(beta) near zero and as the residual below
	 * which a candidate is accepted.
	 */
	public static final double TOLL_ANG = 1e-5;

	public static double toDegrees(double radians) {
		double ret;
		
		// Java's % keeps the dividend's sign, so the remainder lies in (-360, 360) and one shift
		// brings it into [-180, 180]; e.g. 3π/2 gives 270, which becomes -90.
		ret = (radians / PI_180) % 360;
		
		if (ret > 180) ret -= 360;
		else if (ret < -180) ret += 360;

		return ret;
	}

	public static double toRadians(double degrees) {
		double ret;
		
		ret = (degrees * PI_180) % PI2;

		if (ret > Math.PI) ret -= PI2;
		else if (ret < -Math.PI) ret += PI2;

		return ret;
	}

	/* RESULT = A * B */
	public static void MULT_Mtx_Mtx(double[][] RESULT, double[][] A, double[][] B) {
		double a0, a1, a2;

		for (int i = 0; i < 3; i++) {
			a0 = A[i][0];
			a1 = A[i][1];
			a2 = A[i][2];
			for (int j = 0; j < 3; j++)
				RESULT[i][j] = a0 * B[0][j] + a1 * B[1][j] + a2 * B[2][j];
		}
	}

	/* A	= A * B */
	public static void MULT_Mtx_Mtx(double[][] A, double[][] B) { MULT_Mtx_Mtx(A, A, B); }
	
	/* RESULT = A * V */
	public static void MULT_Mtx_Vec(double[] RESULT, double[][] A, double[] V) {
		// V is cached first so RESULT may be the same array as V.
		double v0 = V[0], v1 = V[1], v2 = V[2];
		for (int i = 0; i < 3; i++)
			RESULT[i] = A[i][0] * v0 + A[i][1] * v1 + A[i][2] * v2;
	}

	/* V	= V * S */
	public static void MULT_Scl_Vec(double[] V, double S) { MULT_Scl_Vec(V, S, V); }

	/* A	= V * S */
	public static void MULT_Scl_Vec(double[] A, double S, double[] V) {
		for (int i = 0; i < 3; i++)
			A[i] = V[i] * S;
	}

	/* estrae la matrice di rotazione a partire da un vettore e da una rotazione
	attorno a quel vettore */
	public static void CONV_VecZ_RotMtx(double[][] A, double[] D, double angle) {
		double s = Math.sin(angle);
		double c = Math.cos(angle);
		double c1 = 1 - c;
		// Only D's direction matters; a zero-length D makes d zero and every entry NaN.
		double d = Math.sqrt(D[0]*D[0] + D[1]*D[1] + D[2]*D[2]);
		double d0 = D[0] / d;
		double d1 = D[1] / d;
		double d2 = D[2] / d;
		
		A[0][0] = c + c1 * d0 * d0;	A[0][1] = d0 * d1 * c1 + d2 * s;	A[0][2] = d0 * d2 * c1 - d1 * s;
		A[1][0] = d0 * d1 * c1 - d2 * s;	A[1][1] = c + c1 * d1 * d1;	A[1][2] = d1 * d2 * c1 + d0 * s;
		A[2][0] = d0 * d2 * c1 + d1 * s;	A[2][1] = d1 * d2 * c1 - d0 * s; A[2][2] = c + c1 * d2 * d2;
	}

	/* inizializza la matrice di rotazione in funzione degli angoli arbitrari */
	public static void CONV_Rot_Mtx(double[][] A, double[] R) {
		// The result equals Rz(R[2]) * Ry(R[1]) * Rx(R[0]), so A[2][0] is -sin R[1], the entry
		// CONV_Mtx_Rot inverts first.
		double s0 = Math.sin(R[0]);
		double s1 = Math.sin(R[1]);
		double s2 = Math.sin(R[2]);
		double c0 = Math.cos(R[0]);
		double c1 = Math.cos(R[1]);
		double c2 = Math.cos(R[2]);

		A[0][0] = c1*c2;	A[0][1] = s0*s1*c2 - c0*s2;	A[0][2] = c0*s1*c2 + s0*s2;
		A[1][0] = c1*s2;	A[1][1] = s0*s1*s2 + c0*c2;	A[1][2] = c0*s1*s2 - s0*c2;
		A[2][0] =	-s1;	A[2][1] = s0*c1;				A[2][2] = c0*c1;
	}

	/* Ricerca gli angoli di Eulero a partire dalla matrice di rotazione,
	provando le combinazioni delle possibili soluzioni dell'arcoseno.
	ritorna:
	- true : quando ha trovato angoli tali per cui la matrice inizializzata
	 prende i valori di A.
	- false : i valori non hanno trovato approssimazioni plausibili */
	public static boolean CONV_Mtx_Rot(double[][] A, double[] R) {
		double v, b1, b2, cb1, cb2;
		double a1, a2, a3, a4, g1, g2, g3, g4;
		double a, b, g, s0, s1, s2, c0, c1, c2;
		double l, lmin;

		// lmin starts far above any residual, so the first finite candidate is always stored and R
		// holds the best one found even when false is returned.
		lmin = 1000;
		
		/* cerco prima di tutto un beta */
		v = -A[2][0];
		// Clamping stops rounding just outside [-1, 1] from making asin return NaN.
		if (v < -1) v = -1; if (v > 1) v = 1;
		b1 = Math.asin(v);
		// b1 and b2 share the same sine; cos b2 equals -cos b1, so both tolerance tests trip
		// together.
		b2 = Math.PI - b1;

		cb1 = Math.cos(b1);
		cb2 = Math.cos(b2);

		// Near cos(beta) = 0, alpha and gamma cannot be separated, so gamma is fixed at 0 and
		// A[0][1] reduces to sin(alpha)*sin(beta), giving a1, a2 for beta = π/2 and their
		// negatives a3, a4 for -π/2.
		if (Math.abs(cb1) < TOLL_ANG || Math.abs(cb2) < TOLL_ANG) {
		/* situazione degenere: pongo gamma=0, beta=+/-PI/2 */
			g = 0;
			double bp = Math.PI / 2;
			double bn = -Math.PI / 2;
			
			v = A[0][1]; if (v < -1) v = -1; if (v > 1) v = 1;
			a1 = Math.asin(v);
			a2 = Math.PI - a1;
			a3 = -a1;
			a4 = Math.PI - a3;
			
			for (int i = 0; i < 4; i++) {
				switch (i) {
					case 0: a = a1; b = bp; break;
					case 1: a = a2; b = bp; break;
					case 2: a = a3; b = bn; break;
					case 3: a = a4; b = bn; break;
					default:
						// errore interno
						return false;
				}

				s0 = Math.sin(a); s1 = Math.sin(b); s2 = Math.sin(g);
				c0 = Math.cos(a); c1 = Math.cos(b); c2 = Math.cos(g);
				l = 0;

				l += Math.abs(A[0][1] - (s0*s1*c2 - c0*s2));
				l += Math.abs(A[0][2] - (c0*s1*c2 + s0*s2));
				l += Math.abs(A[1][1] - (s0*s1*s2 + c0*c2));
				l += Math.abs(A[1][2] - (c0*s1*s2 - s0*c2));
				if (lmin > l) {
					R[0] = a;
					R[1] = b;
					R[2] = g;
					lmin = l;
					if (l < TOLL_ANG) return true;
				}
			}
			return false;
		}

		// A[2][1] = sin(alpha)*cos(beta) and A[1][0] = cos(beta)*sin(gamma); each asin also has
		// the solution π - x, so each beta gets two alphas and two gammas.
		v = A[2][1] / cb1; if (v < -1) v = -1; if (v > 1) v = 1;
		a1 = Math.asin(v);
		a2 = Math.PI - a1;

		v = A[2][1] / cb2; if (v < -1) v = -1; if (v > 1) v = 1;
		a3 = Math.asin(v);
		a4 = Math.PI - a3;

		v = A[1][0] / cb1; if (v < -1) v = -1; if (v > 1) v = 1;
		g1 = Math.asin(v);
		g2 = Math.PI - g1;

		v = A[1][0] / cb2; if (v < -1) v = -1; if (v > 1) v = 1;
		g3 = Math.asin(v);
		g4 = Math.PI - g3;

		for (int i = 0; i < 8; i++) {
			switch (i) {
				case 0:
					a = a1; b = b1; g = g1;
					break;
				case 1:
					a = a1; b = b1; g = g2;
					break;
				case 2:
					a = a2; b = b1; g = g1;
					break;
				case 3:
					a = a2; b = b1; g = g2;
					break;
				case 4:
					a = a3; b = b2; g = g3;
					break;
				case 5:
					a = a3; b = b2; g = g4;
					break;
				case 6:
					a = a4; b = b2; g = g3;
					break;
				case 7:
					a = a4; b = b2; g = g4;
					break;
				default:
					/* errore interno */
					return false;
			}
			l = 0;

			s0 = Math.sin(a);
			s1 = Math.sin(b);
			s2 = Math.sin(g);
			c0 = Math.cos(a);
			c1 = Math.cos(b);
			c2 = Math.cos(g);

			// The other three entries fed the asins, so these six are checked, and the first
			// candidate under TOLL_ANG returns at once.
			l += Math.abs(A[0][0] - (c1 * c2));
			l += Math.abs(A[2][2] - (c0 * c1));
			l += Math.abs(A[0][1] - (s0 * s1 * c2 - c0 * s2));
			l += Math.abs(A[0][2] - (c0 * s1 * c2 + s0 * s2));
			l += Math.abs(A[1][1] - (s0 * s1 * s2 + c0 * c2));
			l += Math.abs(A[1][2] - (c0 * s1 * s2 - s0 * c2));

			if (lmin > l) {
				R[0] = a;
				R[1] = b;
				R[2] = g;
				lmin = l;
				if (l < TOLL_ANG) return true;
			}
		}

		return false;
	}

	/* B	= A */
	public static void COPY_Mtx_Mtx(double[][] B, double[][] A) {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				B[i][j] = A[i][j];
	}

	/* B	= UNIT */
	public static void UNIT_Mtx(double[][] B) {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				B[i][j] = (i == j) ? 1 : 0;
	}
}
