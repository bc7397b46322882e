package rallemex.dorvefen.olap.entity;


public class OlapNullEntity {
}
