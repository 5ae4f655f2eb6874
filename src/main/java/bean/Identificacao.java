/*
 * Plain holder for the employee that a badge lookup identifies: a numeric code, a name, a company
 * label and a branch code. Setters store values as given without checks, so any field may be null.
 */
package bean;

public class Identificacao {
	
	private Long codfunc;
	
	private String nome;
	
	private String empresa;
	
	private String codfilial;

	public Long getCodfunc() {
		return codfunc;
	}

	public void setCodfunc(Long codfunc) {
		this.codfunc = codfunc;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public String getCodfilial() {
		return codfilial;
	}

	public void setCodfilial(String codfilial) {
		this.codfilial = codfilial;
	}

}
