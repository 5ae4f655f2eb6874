/*
 * Serializable row of a consumo, received and returned as JSON by the item insert, kit insert,
 * update and kit removal endpoints, and listed by listaItensKit. Each row carries its own copies
 * of the header keys and dates (codconsumo, numcartao, numvenda, codfilial, dtmov, dtfecha), so it
 * can be handled without its parent Consumo. Kit components are grouped by codprodkit and seqkit,
 * the pair that listaItensKit queries by together with codconsumo. All members are plain accessors
 * with no validation.
 */
package bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ConsumoItens implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Long numcartao;
	
	private Long numvenda;
	
	private Long codconsumo;
	
	private Long codprod;
	
	private String descricao;
	
	/**
	 * qt and punit are BigDecimal, keeping exact decimal values; tot is a separate field and
	 * nothing here derives it from them.
	 */
	private BigDecimal qt;
	
	private BigDecimal punit;
	
	private Date dtmov;
	
	private Date dtfecha;
	
	/**
	 * Integer wrapper, so a JSON body that omits seq leaves it null rather than 0.
	 */
	private Integer seq;
	
	private String excluido;
	
	private Long codbarra;
	
	private String codfilial;
	
	private Long codvend;
	
	private BigDecimal percom;
	
	/**
	 * codprodkit and seqkit, together with codconsumo, are the keys listaItensKit uses to find the
	 * components of one kit instance.
	 */
	private Long codprodkit;
	
	private Integer seqkit;
	
	private String obs;
	
	/**
	 * String here, while Consumo holds codfunc as Long.
	 */
	private String codfunc;
	
	private String nomefunc;
	
	private BigDecimal tot;

	public Long getCodconsumo() {
		return codconsumo;
	}

	public void setCodconsumo(Long codconsumo) {
		this.codconsumo = codconsumo;
	}

	public Long getCodprod() {
		return codprod;
	}

	public void setCodprod(Long codprod) {
		this.codprod = codprod;
	}

	public BigDecimal getQt() {
		return qt;
	}

	public void setQt(BigDecimal qt) {
		this.qt = qt;
	}

	public BigDecimal getPunit() {
		return punit;
	}

	public void setPunit(BigDecimal punit) {
		this.punit = punit;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public String getExcluido() {
		return excluido;
	}

	public void setExcluido(String excluido) {
		this.excluido = excluido;
	}

	public Long getCodbarra() {
		return codbarra;
	}

	public void setCodbarra(Long codbarra) {
		this.codbarra = codbarra;
	}

	public String getCodfilial() {
		return codfilial;
	}

	public void setCodfilial(String codfilial) {
		this.codfilial = codfilial;
	}

	public Long getCodvend() {
		return codvend;
	}

	public void setCodvend(Long codvend) {
		this.codvend = codvend;
	}

	public BigDecimal getPercom() {
		return percom;
	}

	public void setPercom(BigDecimal percom) {
		this.percom = percom;
	}

	public Long getCodprodkit() {
		return codprodkit;
	}

	public void setCodprodkit(Long codprodkit) {
		this.codprodkit = codprodkit;
	}

	public Integer getSeqkit() {
		return seqkit;
	}

	public void setSeqkit(Integer seqkit) {
		this.seqkit = seqkit;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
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

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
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

	public String getCodfunc() {
		return codfunc;
	}

	public void setCodfunc(String codfunc) {
		this.codfunc = codfunc;
	}

	public BigDecimal getTot() {
		return tot;
	}

	public void setTot(BigDecimal tot) {
		this.tot = tot;
	}

	public String getNomefunc() {
		return nomefunc;
	}

	public void setNomefunc(String nomefunc) {
		this.nomefunc = nomefunc;
	}	

}
