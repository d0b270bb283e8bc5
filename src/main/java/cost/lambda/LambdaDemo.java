package cost.lambda;

public class LambdaDemo {
  public static void main(String[] args)
  {	String[] argv = new String[8];
    // The LFrame application is initiated with a parameter array.
    // The array has to provide 8 lines of initialization data:
    argv[0]="lambda-server.example";    // RCX host
    // Same value as the default rcx_port used when this argument does not parse.
    argv[1]="2007";               // RCX port
    argv[2]="lambda-server.example";    // PSI host
    argv[3]="82";                 // PSI port
    argv[4]="demo";               // username
    argv[5]="demo";               // password
    // Appended to the LNI file name, giving "GuardianL1.lni".
    argv[6]="L1";                 // Master selector
    // An empty postcode is turned into null by main3.
    argv[7]="";                   // Postcode
	Lambda lam=new Lambda();
	lam.main3(argv);			// Run the application
	}
}
