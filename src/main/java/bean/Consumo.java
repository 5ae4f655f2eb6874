/*
 * Serializable header of one consumo, exchanged as JSON by the REST layer: inserirConsumo receives
 * and returns it, and getconsumos returns lists of it. Its listaItens holds ConsumoItens rows that
 * carry their own codconsumo, numcartao, numvenda and codfilial fields alongside the header's.
 * Every method only reads or writes one field.
 */
package bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Consumo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Long codconsumo;
	
	private Long numcartao;
	
	private Long numvenda;
	
	private Date dtmov;
	
	private Date dtfecha;
	
	private String cancelado;
	
	private String codfilial;
	
	private Long codcli;
	
	private String status;
	
	/**
	 * Declared as Long here, while ConsumoItens declares its codfunc as String, so copying a value
	 * between the two needs a conversion.
	 */
	private Long codfunc;
	
	private String nomefunc;
	
	/**
	 * BigDecimal keeps the total as an exact decimal rather than a binary floating value.
	 */
	private BigDecimal total;
	
	/**
	 * Item rows of this consumo; null until set, and the setter keeps the given list reference
	 * rather than a copy.
	 */
	private List<ConsumoItens> listaItens;

	public Long getCodconsumo() {
		return codconsumo;
	}

	public void setCodconsumo(Long codconsumo) {
		this.codconsumo = codconsumo;
	}

	public Long getNumcartao() {
		return numcartao;
	}

	public void setNumcartao(Long numcartao) {
		this.numcartao = numcartao;
	}

	public Long getNumvenda() {
		return numvenda;
	}

	public void setNumvenda(Long numvenda) {
		this.numvenda = numvenda;
	}

	public Date getDtmov() {
		return dtmov;
	}

	public void setDtmov(Date dtmov) {
		this.dtmov = dtmov;
	}

	public Date getDtfecha() {
		return dtfecha;
	}

	public void setDtfecha(Date dtfecha) {
		this.dtfecha = dtfecha;
	}

	public String getCancelado() {
		return cancelado;
	}

	public void setCancelado(String cancelado) {
		this.cancelado = cancelado;
	}

	public String getCodfilial() {
		return codfilial;
	}

	public void setCodfilial(String codfilial) {
		this.codfilial = codfilial;
	}

	public Long getCodcli() {
		return codcli;
	}

	public void setCodcli(Long codcli) {
		this.codcli = codcli;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public List<ConsumoItens> getListaItens() {
		return listaItens;
	}

	public void setListaItens(List<ConsumoItens> listaItens) {
		this.listaItens = listaItens;
	}

	public Long getCodfunc() {
		return codfunc;
	}

	public void setCodfunc(Long codfunc) {
		this.codfunc = codfunc;
	}

	public String getNomefunc() {
		return nomefunc;
	}

	public void setNomefunc(String nomefunc) {
		this.nomefunc = nomefunc;
	}

}
