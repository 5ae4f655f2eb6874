package bean;

/* Conexão com o banco: ip do servidor, usuário (base), senha e SID (plataforma). */
public class Base {
	
	private String ip;
	
	private String base;
	
	private String senha;
	
	private String plataforma;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getPlataforma() {
		return plataforma;
	}

	public void setPlataforma(String plataforma) {
		this.plataforma = plataforma;
	}

}
